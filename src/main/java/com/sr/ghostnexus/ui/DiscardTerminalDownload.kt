/*
 * Deletes a download's leftover files: image-library models lose all their archives and their
 * broken-install record, other models only the target file.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.AiDownloadDestination
import com.sr.ghostnexus.ai.DownloadableAiModel

import java.io.File

private fun AiFragment.discardTerminalDownload(model: DownloadableAiModel, targetFile: File) {
        // Deletion errors are swallowed, so the install record below is still cleared.
        runCatching {
            if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
                removeAllImageArchives(model)
            } else {
                targetFile.delete()
            }
        }
        if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
            imageModelRepository.removeBrokenInstall(model.id)
        }
    }
