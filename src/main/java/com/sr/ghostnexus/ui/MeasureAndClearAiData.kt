/*
 * Stops and unloads both engines, cancels tracked downloads, then empties four AI directories on
 * the IO dispatcher and returns the summed bytes cleared.
 */
package com.sr.ghostnexus.ui

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AiFragment.measureAndClearAiData(appContext: Context): Long {
        return withContext(Dispatchers.IO) {
            // Any failure along the way reports zero freed bytes.
            runCatching {
                // Each step is wrapped on its own, so one engine failure does not stop the rest of
                // the teardown.
                runCatching { llmEngine.stopGeneration() }
                runCatching { imageEngine.cancelGeneration() }
                runCatching { llmEngine.unload() }
                runCatching { imageEngine.unload() }
                val downloadIds = activeDownloads.keys.toLongArray()
                if (downloadIds.isNotEmpty()) {
                    runCatching { downloadManager.remove(*downloadIds) }
                }
                // When external storage gives null, this falls back to internal storage, so the
                // first two directories below can be the same.
                val root = appContext.getExternalFilesDir(null) ?: appContext.filesDir
                listOf(
                    File(root, "ai"),
                    File(appContext.filesDir, "ai"),
                    File(appContext.cacheDir, "ai"),
                    File(appContext.cacheDir, "ai_media")
                ).sumOf { directory -> clearDirectoryRecursively(directory) }
            }.getOrDefault(0L)
        }
    }
