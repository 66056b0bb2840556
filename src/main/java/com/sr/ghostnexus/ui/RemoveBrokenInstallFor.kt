/*
 * Delegates to the repository's removeBrokenInstall by model id and returns its Boolean.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel

internal fun AiFragment.removeBrokenInstallFor(model: DownloadableAiModel): Boolean {
    return imageModelRepository.removeBrokenInstall(model.id)
}
