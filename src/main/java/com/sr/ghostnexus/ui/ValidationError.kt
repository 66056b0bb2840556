/*
 * Thin wrapper returning validateDownloadedFile's message, or null, for the model and downloaded
 * file.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel

import java.io.File

internal fun AiFragment.validationError(model: DownloadableAiModel, targetFile: File): String? {
    return validateDownloadedFile(model, targetFile)
}
