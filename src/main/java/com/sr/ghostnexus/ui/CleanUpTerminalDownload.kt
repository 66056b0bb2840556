/*
 * Removes a model's downloaded files from disk and, for image-library models, also clears the
 * repository's broken-install entry.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.AiDownloadDestination
import com.sr.ghostnexus.ai.DownloadableAiModel

internal fun AiFragment.cleanUpTerminalDownload(model: DownloadableAiModel) {
    // Failures while deleting the downloaded files are ignored.
    runCatching {
        if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
            removeAllImageArchives(model)
        } else {
            targetFileForModel(model).delete()
        }
    }
    // This runs outside runCatching, so it still runs when deletion threw, and its own exceptions
    // propagate.
    if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
        imageModelRepository.removeBrokenInstall(model.id)
    }
}
