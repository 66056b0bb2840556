package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.DownloadableAiModel
import com.sr.ghostnexus.ai.InstalledImageModel
import java.io.File

/** Installs [archive] as [model] through the image model repository. */
internal suspend fun AiFragment.installArchive(archive: File, model: DownloadableAiModel): Result<InstalledImageModel> = imageModelRepository.installArchive(archive, model.id, model.title)
