package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel
import java.io.File

/** Returns the space error for installing [archive], or null if there is none. */
internal suspend fun AiFragment.installSpaceErrorCheck(model: DownloadableAiModel, archive: File): String? = preflightImageInstallSpaceError(model, archive)
