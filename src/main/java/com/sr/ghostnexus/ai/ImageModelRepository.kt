/*
 * Keeps image model zip archives on disk: each archive is extracted into its own folder under an
 * app files directory, and that folder is searched for a unet file that picks the backend. To
 * import, importArchive copies a content URI into a temporary zip and hands it to installArchive.
 * installArchive clears the target folder, extracts with path checks, checks the layout, and
 * removes the folder if any step fails. Ids go through sanitizeModelId before they become paths,
 * so install, lookup and delete land on the same folder.
 */
package com.sr.ghostnexus.ai

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Stores LocalDream-compatible model archives on disk and resolves the runnable model files inside them.
 */
class ImageModelRepository(
    private val context: Context
) {
    fun getImageModelsDirectory(): File {
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead; the folder is created on each call if it is missing.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "ai/image_models").apply { if (!exists()) mkdirs() }
    }

    fun getDownloadArchiveFile(modelId: String): File {
        return File(getImageModelsDirectory(), "${sanitizeModelId(modelId)}.zip")
    }

    fun listInstalledModels(): List<InstalledImageModel> {
        val root = getImageModelsDirectory()
        // listFiles gives null on an I/O error, which yields an empty list; loose files such as
        // temporary zips are skipped, and folders without a unet file are dropped by
        // toInstalledModel.
        return root.listFiles()?.filter { it.isDirectory }
            ?.mapNotNull { toInstalledModel(it) }
            ?.sortedBy { it.title.lowercase(Locale.US) }
            ?: emptyList()
    }

    fun getModel(modelId: String): InstalledImageModel? {
        val dir = File(getImageModelsDirectory(), sanitizeModelId(modelId))
        return if (dir.exists() && dir.isDirectory) toInstalledModel(dir) else null
    }

    fun isInstalled(modelId: String): Boolean = getModel(modelId) != null

    fun installArchive(archiveFile: File, modelId: String, displayName: String? = null): Result<InstalledImageModel> {
        return runCatching {
            check(archiveFile.exists() && archiveFile.isFile) { "Image model archive not found." }
            check(archiveFile.name.lowercase(Locale.US).endsWith(".zip")) { "Image model archive must be a .zip file." }

            val safeId = sanitizeModelId(modelId)
            val destination = File(getImageModelsDirectory(), safeId)
            // An earlier install with the same sanitized id is wiped first, so stale files from an
            // older model cannot mix with the new ones.
            if (destination.exists()) {
                destination.deleteRecursively()
            }
            destination.mkdirs()

            try {
                unzipArchiveSafely(archiveFile, destination)
            } catch (exception: Exception) {
                runCatching { destination.deleteRecursively() }
                throw exception
            }

            toInstalledModel(destination, modelId = safeId, displayNameOverride = displayName)
                ?: run {
                    destination.deleteRecursively()
                    throw IllegalStateException("Archive does not contain a valid localDream model layout.")
                }
        }
    }

    fun removeBrokenInstall(modelId: String): Boolean {
        val dir = File(getImageModelsDirectory(), sanitizeModelId(modelId))
        return if (dir.exists()) dir.deleteRecursively() else false
    }

    fun estimateUncompressedBytes(archiveFile: File): Long? {
        if (!archiveFile.exists() || !archiveFile.isFile) return null
        // Gives null if the zip cannot be opened or any entry reports size -1; entries of 100 and
        // 250 bytes total 350.
        return runCatching {
            ZipFile(archiveFile).use { zip ->
                var total = 0L
                for (entry in zip.entries()) {
                    if (entry.isDirectory) continue
                    val size = entry.size
                    // An unknown entry size makes the total unknown.
                    if (size < 0L) return@use null
                    total += size
                }
                total
            }
        }.getOrNull()
    }

    fun importArchive(uri: Uri, modelId: String? = null): Result<InstalledImageModel> {
        return runCatching {
            // The fallback name ends in .zip, so it passes the extension check when the provider
            // reports no name.
            val displayName = queryDisplayName(uri) ?: "image_model_${System.currentTimeMillis()}.zip"
            check(displayName.lowercase(Locale.US).endsWith(".zip")) { "Only .zip image model archives are supported." }
            // dropLast(4) removes ".zip", so "My Model.zip" becomes "my_model"; a caller-supplied
            // id is used as given here and sanitized later.
            val safeId = modelId ?: displayName.dropLast(4).replace(Regex("[^A-Za-z0-9_-]"), "_").lowercase(Locale.US)
            // The temporary copy is a file, not a folder, so listInstalledModels never treats it
            // as a model.
            val archive = File(getImageModelsDirectory(), "${sanitizeModelId(safeId)}_import.zip")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(archive).use { output -> input.copyTo(output) }
            } ?: error("Unable to read selected archive.")

            try {
                installArchive(archiveFile = archive, modelId = safeId, displayName = displayName.dropLast(4))
                    .getOrThrow()
            } finally {
                // Runs whether installation succeeds or throws, so the copied archive never
                // outlives the call.
                runCatching { archive.delete() }
            }
        }
    }

    fun deleteModel(modelId: String): Boolean {
        val dir = File(getImageModelsDirectory(), sanitizeModelId(modelId))
        // Returns false both when nothing is installed and when deletion fails partway.
        return dir.exists() && dir.deleteRecursively()
    }

    private fun toInstalledModel(
        rootDir: File,
        modelId: String? = null,
        displayNameOverride: String? = null
    ): InstalledImageModel? {
        val modelDirMnn = resolveModelDir(rootDir, isCpu = true)
        val modelDirQnn = resolveModelDir(rootDir, isCpu = false)
        // When both unet files exist, the QNN folder is used and the backend is AUTO.
        val modelDir = modelDirQnn ?: modelDirMnn ?: return null
        val backend = when {
            modelDirQnn != null && modelDirMnn == null -> ImageBackend.QNN
            modelDirMnn != null && modelDirQnn == null -> ImageBackend.MNN
            else -> ImageBackend.AUTO
        }
        val resolvedId = modelId ?: rootDir.name
        // A folder named "sd_v1-5" gets the title "sd v1 5".
        val title = displayNameOverride ?: rootDir.name.replace("_", " ").replace("-", " ").trim().ifBlank { rootDir.name }
        return InstalledImageModel(
            id = sanitizeModelId(resolvedId),
            title = title,
            rootDir = rootDir,
            modelDir = modelDir,
            backend = backend,
            sizeBytes = directorySize(rootDir)
        )
    }

    private fun resolveModelDir(rootDir: File, isCpu: Boolean): File? {
        val targetFile = if (isCpu) "unet.mnn" else "unet.bin"

        // Depth-first search from depth 0 down to depth 3; the first match wins, in whatever order
        // listFiles returns.
        fun search(dir: File, depth: Int): File? {
            if (depth > 3) return null
            if (File(dir, targetFile).exists()) return dir
            val subDirs = dir.listFiles()?.filter { it.isDirectory } ?: return null
            for (sub in subDirs) {
                val found = search(sub, depth + 1)
                if (found != null) return found
            }
            return null
        }

        return search(rootDir, 0)
    }

    private fun unzipArchiveSafely(archiveFile: File, outputDir: File) {
        // Canonical paths resolve ".." and symlinks, so an entry like "../x" resolves outside the
        // root and aborts the whole extraction.
        val canonicalRoot = outputDir.canonicalPath
        ZipInputStream(archiveFile.inputStream()).use { zipIn ->
            while (true) {
                val entry = zipIn.nextEntry ?: break
                val target = File(outputDir, entry.name)
                val canonicalTarget = target.canonicalPath
                // The separator is appended so a sibling such as "model2" is not taken as inside
                // "model".
                if (canonicalTarget != canonicalRoot && !canonicalTarget.startsWith(canonicalRoot + File.separator)) {
                    error("Blocked unsafe zip entry: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // Reads only the current entry's bytes before the stream moves to the next
                    // entry.
                    target.outputStream().use { out -> zipIn.copyTo(out) }
                }
                zipIn.closeEntry()
            }
        }
    }

    private fun directorySize(dir: File): Long {
        // Sums file lengths recursively; a folder that cannot be listed counts as 0.
        return dir.listFiles()?.sumOf { file ->
            if (file.isDirectory) directorySize(file) else file.length()
        } ?: 0L
    }

    private fun sanitizeModelId(id: String): String {
        // "My Model!" becomes "my_model"; an id made only of symbols or underscores becomes
        // "image_model".
        return id.lowercase(Locale.US).replace(Regex("[^a-z0-9_-]"), "_").trim('_').ifBlank { "image_model" }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Null when the provider has no display-name column or returns no rows.
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    }

}
