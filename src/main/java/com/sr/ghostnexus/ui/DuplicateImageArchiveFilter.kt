/*
 * Lambda that matches only models whose destination is the image model library.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.AiDownloadDestination
import com.sr.ghostnexus.ai.DownloadableAiModel

private val duplicateImageArchiveFilter = { model: DownloadableAiModel ->
    model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY
}
