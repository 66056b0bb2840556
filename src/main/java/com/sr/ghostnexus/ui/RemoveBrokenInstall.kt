package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel

/** Asks the image model repository to remove the broken install of [model]. */
internal suspend fun AiFragment.removeBrokenInstallRecord(model: DownloadableAiModel): Boolean {
    // Returns the repository's boolean result unchanged.
    return imageModelRepository.removeBrokenInstall(model.id)
}
