/*
 * Keeps one app-private folder of ROM files and fills it from two sources: files bundled in the
 * app's assets and documents the user picks by content URI. Every public entry point goes through
 * getRomDirectory, which creates the folder when it is missing. Listing first copies any missing
 * bundled ROMs, then reports the folder's ROM files newest first. Imports copy each picked
 * document under a name that does not clash with an existing file, and only names with an allowed
 * extension are copied or listed.
 */
package com.sr.ghostnexus.games

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object RomRepository {
    private const val ROM_DIR_NAME = "roms"
    private const val ASSET_ROM_DIR = "roms"

    /**
     * Matched against the text after the last dot, lowercased, so "Game.GBA" passes and a name
     * without a dot does not.
     */
    private val allowedExtensions = setOf("gb", "gbc", "gba", "zip")

    fun getRomDirectory(context: Context): File {
        // getExternalFilesDir can return null when external storage is unavailable, and internal
        // files storage is used instead.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(root, ROM_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getRomDirectoryPath(context: Context): String = getRomDirectory(context).absolutePath

    fun listRoms(context: Context): List<RomEntry> {
        // Runs before the listing so bundled ROMs appear on the very first call.
        syncBundledAssetRoms(context)

        // listFiles returns null if the folder cannot be read, which orEmpty turns into an empty
        // list; sorting by modification time puts freshly copied or imported files first.
        return getRomDirectory(context)
            .listFiles()
            ?.filter { it.isFile && isAllowedRomName(it.name) }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .map {
                RomEntry(
                    name = it.name,
                    path = it.absolutePath,
                    sizeBytes = it.length(),
                    lastModified = it.lastModified(),
                )
            }
    }

    // Copies ROMs bundled in the assets into the ROM directory, skipping files that already exist.
    private fun syncBundledAssetRoms(context: Context) {
        val romDir = getRomDirectory(context)
        // A missing asset folder or a failing asset lookup both yield no bundled ROMs instead of
        // an exception.
        val assetRoms = try {
            context.assets.list(ASSET_ROM_DIR).orEmpty()
        } catch (e: Exception) {
            emptyArray()
        }
        if (assetRoms.isEmpty()) {
            return
        }

        for (assetName in assetRoms) {
            if (!isAllowedRomName(assetName)) {
                continue
            }

            val targetFile = File(romDir, assetName)
            // Existing files are never overwritten, so a file already in the folder with the same
            // name wins and each asset is copied at most once.
            if (targetFile.exists()) {
                continue
            }

            try {
                context.assets.open("$ASSET_ROM_DIR/$assetName").use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: Exception) {
                // A partial copy would be kept by the exists check above on every later sync.
                targetFile.delete()
            }
        }
    }

    /**
     * Returns how many URIs were fully copied; URIs with no usable name, a disallowed extension,
     * or a stream that cannot be opened are skipped and not counted.
     */
    fun importUris(context: Context, uris: List<Uri>): Int {
        if (uris.isEmpty()) {
            return 0
        }

        val resolver = context.contentResolver
        val targetDir = getRomDirectory(context)
        var imported = 0

        for (uri in uris) {
            val originalName = inferFileName(context, uri) ?: continue
            if (!isAllowedRomName(originalName)) {
                continue
            }

            val input = try {
                resolver.openInputStream(uri)
            } catch (e: Exception) {
                null
            } ?: continue

            // Set as soon as the target is chosen, so the catch block can delete the file when the
            // copy fails midway.
            var partial: File? = null
            try {
                input.use { source ->
                    val targetFile = uniqueTargetFile(targetDir, originalName).also { partial = it }
                    FileOutputStream(targetFile).use { output ->
                        source.copyTo(output)
                    }
                    // Counted only after the output stream has closed without error.
                    imported++
                }
            } catch (e: Exception) {
                // A truncated copy would be listed as a ROM.
                partial?.delete()
            }
        }

        return imported
    }

    /**
     * Strips any folder part from the provider's display name and rejects "." and "..", so the
     * file lands directly in the ROM folder. For example, "dir/Pokemon.gbc" becomes "Pokemon.gbc".
     * Without a display name it falls back to the URI's last path segment, then to
     * "imported.<ext>" from the MIME type, and returns null if neither applies.
     */
    private fun inferFileName(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        val nameFromProvider = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }

        if (nameFromProvider != null) {
            return nameFromProvider
        }

        val mimeType = resolver.getType(uri).orEmpty()
        val extFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
        val fallbackFromPath = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        return fallbackFromPath ?: extFromMime.takeIf { it.isNotBlank() }?.let { "imported.${it.lowercase(Locale.US)}" }
    }

    private fun isAllowedRomName(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        return ext in allowedExtensions
    }

    private fun uniqueTargetFile(dir: File, originalName: String): File {
        val direct = File(dir, originalName)
        if (!direct.exists()) {
            return direct
        }

        // If "game.gba" exists, this tries "game_1.gba", then "game_2.gba"; a dotless "rom"
        // becomes "rom_1".
        val baseName = originalName.substringBeforeLast('.', originalName)
        val extension = originalName.substringAfterLast('.', "")
        var counter = 1

        while (true) {
            val candidateName = if (extension.isBlank()) {
                "${baseName}_$counter"
            } else {
                "${baseName}_$counter.$extension"
            }
            val candidate = File(dir, candidateName)
            if (!candidate.exists()) {
                return candidate
            }
            counter++
        }
    }
}
