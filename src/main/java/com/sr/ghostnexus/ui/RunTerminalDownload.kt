/*
 * Handles a model download that has reached a final DownloadManager status. On success it picks
 * the downloaded file and validates it on Dispatchers.IO. For image-model-library targets it then
 * checks space, registers the install and marks it installed. Finally it updates the status text,
 * shows a toast and refreshes the list for that destination. On failure it resets the download and
 * shows a readable reason. The finally block clears the model and download id from the in-progress
 * sets and re-renders, so every early return or exception leaves the catalog and status
 * consistent.
 */
package com.sr.ghostnexus.ui

import android.app.DownloadManager
import android.widget.Toast
import com.sr.ghostnexus.ai.AiDownloadDestination
import com.sr.ghostnexus.ai.DownloadableAiModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AiFragment.runTerminalDownload(
    snapshot: AiFragment.DownloadSnapshot,
    model: DownloadableAiModel,
    downloadId: Long,
) {
    try {
        // Only the successful and failed statuses are handled; any other status skips both
        // branches but still runs the finally cleanup.
        when (snapshot.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                val file = if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
                    // A non-null result from consolidateImageArchives is used as the archive; null
                    // falls back to the model's usual target file.
                    consolidateImageArchives(model) ?: targetFileForModel(model)
                } else targetFileForModel(model)
                // Validation comes before any install step, and a non-null message rejects the
                // file and returns early.
                val integrityError = withContext(Dispatchers.IO) { validateArchive(model, file) }
                if (integrityError != null) {
                    withContext(Dispatchers.IO) { reportRejectedArchive(model, file) }
                    binding.modelDownloadStatus.text = "Download rejected for ${model.title}"
                    Toast.makeText(requireContext(), integrityError, Toast.LENGTH_LONG).show()
                    return
                }
                if (model.destination == AiDownloadDestination.IMAGE_MODEL_LIBRARY) {
                    val installError = withContext(Dispatchers.IO) {
                        checkInstallSpace(model, file)
                    }
                    if (installError != null) {
                        binding.modelDownloadStatus.text = installError
                        Toast.makeText(requireContext(), installError, Toast.LENGTH_LONG).show()
                        return
                    }
                    // The id goes into installingImageModels before re-rendering so the catalog
                    // can show an installing state during registration; finally removes it.
                    installingImageModels.add(model.id)
                    renderModelCatalog()
                    val installResult = withContext(Dispatchers.IO) {
                        registerInstalledModel(file, model)
                    }
                    if (installResult.isFailure) {
                        // The broken install record is reset, while the message tells the user the
                        // archive itself is kept.
                        withContext(Dispatchers.IO) { resetBrokenInstall(model) }
                        val reason = installResult.exceptionOrNull()?.message ?: "unknown error"
                        val friendly = humanReadableInstallFailure(reason)
                        binding.modelDownloadStatus.text = "Install failed for ${model.title}: $friendly"
                        Toast.makeText(
                            requireContext(),
                            "Install failed: $friendly. Archive kept so you can retry or delete.",
                            Toast.LENGTH_LONG,
                        ).show()
                        return
                    }
                    withContext(Dispatchers.IO) { markInstalled(model) }
                    // Uses the id from the install result, or the catalog model id when the result
                    // holds null.
                    refreshInstalledImageModels(installResult.getOrNull()?.id ?: model.id)
                }
                binding.modelDownloadStatus.text = "Downloaded ${model.title}"
                Toast.makeText(requireContext(), "Download complete: ${model.title}", Toast.LENGTH_LONG).show()
                when (model.destination) {
                    AiDownloadDestination.MODEL_LIBRARY -> refreshModelList(model.fileName)
                    AiDownloadDestination.IMAGE_MODULE -> refreshModuleStatuses()
                    AiDownloadDestination.IMAGE_MODEL_LIBRARY -> refreshInstalledImageModels(model.id)
                    else -> Unit
                }
            }

            DownloadManager.STATUS_FAILED -> {
                // The failed download is reset off the main thread before the reason from the
                // snapshot is shown.
                withContext(Dispatchers.IO) { resetFailedDownload(model) }
                val reason = humanReadableDownloadReason(snapshot.reason)
                binding.modelDownloadStatus.text = "Download failed for ${model.title}: $reason"
                Toast.makeText(requireContext(), "Download failed: $reason", Toast.LENGTH_LONG).show()
            }
        }
    } finally {
        installingImageModels.remove(model.id)
        activeDownloads.remove(downloadId)
        finalizingDownloads.remove(downloadId)
        renderModelCatalog()
        refreshDownloadStatus()
    }
}
