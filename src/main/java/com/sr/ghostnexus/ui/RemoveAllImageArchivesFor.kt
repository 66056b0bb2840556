/*
 * Thin wrapper around removeAllImageArchives that returns its Boolean result unchanged.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel

internal fun AiFragment.removeAllImageArchivesFor(model: DownloadableAiModel): Boolean {
    return removeAllImageArchives(model)
}
