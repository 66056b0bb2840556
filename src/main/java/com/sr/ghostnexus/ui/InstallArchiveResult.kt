/*
 * Hands the downloaded archive to the image model repository, keyed by model id and title, and
 * returns its Result unchanged.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel
import com.sr.ghostnexus.ai.InstalledImageModel

import java.io.File

internal fun AiFragment.installArchiveResult(
    model: DownloadableAiModel,
    targetFile: File,
): Result<InstalledImageModel> {
    return imageModelRepository.installArchive(targetFile, model.id, model.title)
}
