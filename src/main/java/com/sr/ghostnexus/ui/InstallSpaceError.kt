/*
 * Thin wrapper returning preflightImageInstallSpaceError's message, or null, for the model and
 * target file.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel

import java.io.File

internal fun AiFragment.installSpaceError(model: DownloadableAiModel, targetFile: File): String? {
    return preflightImageInstallSpaceError(model, targetFile)
}
