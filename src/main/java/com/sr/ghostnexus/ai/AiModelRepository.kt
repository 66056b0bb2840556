/*
 * Manages GGUF model files in an app-owned folder: it imports them from content URIs, lists them
 * with parsed metadata, and checks whether this device can run them. An import checks the
 * sanitized name's extension, the stream's first four bytes, free storage and a compatibility
 * estimate, then copies the stream to a name not already taken and parses the copy. Listing and
 * importing both build metadata through parseModel, which reads the header from disk and takes
 * quantization and parameter size from the file name. Compatibility issues block running; warnings
 * are only reported.
 */
package com.sr.ghostnexus.ai

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.roundToLong

class AiModelRepository(private val context: Context) {
    fun getModelDirectory(): File {
        // Uses internal filesDir when the external files directory is unavailable; the models
        // subfolder is created whenever it is missing.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, "ai/models").apply { if (!exists()) mkdirs() }
    }

    /**
     * Every regular file is parsed, including non-GGUF ones, which come back with isGguf false. A
     * null directory listing gives an empty list.
     */
    fun listModels(): List<AiModelMetadata> {
        return getModelDirectory()
            .listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name.lowercase(Locale.US) }
            ?.map { parseModel(it) }
            ?: emptyList()
    }

    fun importModel(uri: Uri): ModelImportResult {
        // The fallback name ends in .gguf, so a provider without a display name still passes the
        // extension check.
        val displayName = queryDisplayName(uri) ?: "model_${System.currentTimeMillis()}.gguf"
        val safeName = sanitizeFileName(displayName)
        // The check is case-insensitive on the sanitized name, so "Model.GGUF" is accepted.
        if (!safeName.lowercase(Locale.US).endsWith(".gguf")) {
            return ModelImportResult(false, "Only GGUF models are supported (.gguf).")
        }

        // Opens the URI once just for the magic bytes; the copy below opens it again.
        if (!isGgufUri(uri)) {
            return ModelImportResult(false, "Selected file is not a valid GGUF model.")
        }

        val sourceSize = queryFileSize(uri)
        val localSpace = getModelStorageFreeBytes()
        // When the provider reports no size, this storage check and the compatibility check below
        // are both skipped.
        if (sourceSize != null && sourceSize > localSpace) {
            return ModelImportResult(false, "Not enough local storage for import (${formatBytes(sourceSize)} needed).")
        }

        if (sourceSize != null) {
            // isGguf is passed as true because the magic check above has already passed.
            val report = buildCompatibility(
                fileSize = sourceSize,
                isGguf = true,
                quantization = extractQuantization(safeName)
            )
            if (!report.canRun) {
                return ModelImportResult(false, "Compatibility check failed before import: ${report.issues.joinToString("; ")}")
            }
        }

        // If "llama.gguf" already exists, the copy goes to "llama_1.gguf".
        val targetFile = uniqueTargetFile(safeName)
        try {
            // A null stream returns before FileOutputStream runs, so no target file is created in
            // that case.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return ModelImportResult(false, "Unable to read selected file.")
        } catch (error: Exception) {
            // A truncated copy would be listed as a model.
            targetFile.delete()
            return ModelImportResult(false, "Import failed: ${error.message}")
        }

        // Metadata comes from the local copy. Its warnings are appended to the message, and the
        // import reports success even when that report says the model cannot run.
        val metadata = parseModel(targetFile)
        val warningText = if (metadata.compatibility.warnings.isEmpty()) "" else " Warning: ${metadata.compatibility.warnings.joinToString("; ")}"
        return ModelImportResult(true, "Imported ${metadata.file.name} (${formatBytes(metadata.file.length())}).$warningText", metadata)
    }

    /**
     * Recomputes the report with current memory figures; the report stored in metadata reflects
     * memory at parse time.
     */
    fun evaluateForRun(metadata: AiModelMetadata): ModelCompatibilityReport {
        return buildCompatibility(metadata.sizeBytes, metadata.isGguf, metadata.quantization)
    }

    private fun parseModel(file: File): AiModelMetadata {
        val header = readGgufHeader(file)
        val quantization = extractQuantization(file.name)
        val paramsLabel = extractParamsLabel(file.name)
        val compatibility = buildCompatibility(file.length(), header.first, quantization)
        return AiModelMetadata(
            file = file,
            isGguf = header.first,
            ggufVersion = header.second,
            quantization = quantization,
            paramsLabel = paramsLabel,
            compatibility = compatibility
        )
    }

    private fun buildCompatibility(
        fileSize: Long,
        isGguf: Boolean,
        quantization: String?
    ): ModelCompatibilityReport {
        val issues = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        if (!isGguf) {
            issues.add("Invalid GGUF header.")
        }

        // 1 MiB; smaller files are rejected as models.
        val minSizeBytes = 1_048_576L
        if (fileSize < minSizeBytes) {
            issues.add("Model file is too small.")
        }

        // Only the 64-bit ABI list is searched for arm64-v8a.
        if (Build.SUPPORTED_64_BIT_ABIS.none { it.equals("arm64-v8a", ignoreCase = true) }) {
            issues.add("On-device AI currently requires a 64-bit arm64 device.")
        }

        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)

        // File size scaled by a quantization factor, plus a fixed runtime overhead
        val estimatedRamNeed = (fileSize * estimateRamMultiplier(quantization) + 350 * 1024 * 1024).roundToLong()
        val totalMem = memInfo.totalMem
        val availMem = memInfo.availMem

        // Example: a 4096 MiB Q4 file needs 4096 × 1.70 + 350 = 7313.2 MiB. On a device with 8192
        // MiB total, the 90% limit is 7372.8 MiB, so this is not an issue, but it exceeds the 70%
        // limit of 5734.4 MiB and gets the slow-performance warning.
        if (estimatedRamNeed > (totalMem * 0.9).roundToLong()) {
            issues.add("Estimated RAM need (${formatBytes(estimatedRamNeed)}) exceeds safe device limits.")
        } else if (estimatedRamNeed > (totalMem * 0.7).roundToLong()) {
            warnings.add("Large model for this device; performance may be slow.")
        }

        // Free memory at this moment only produces a warning, never a blocking issue.
        if (estimatedRamNeed > (availMem * 0.9).roundToLong()) {
            warnings.add("Low free memory right now; close other apps before loading.")
        }

        return ModelCompatibilityReport(
            canRun = issues.isEmpty(),
            issues = issues,
            warnings = warnings,
            estimatedRamBytes = estimatedRamNeed
        )
    }

    /**
     * Matching is by prefix, so "Q4_K_M" gives 1.70. A null or unrecognized label gives 2.00.
     */
    private fun estimateRamMultiplier(quantization: String?): Double {
        val q = quantization?.lowercase(Locale.US).orEmpty()
        return when {
            q.startsWith("q2") -> 1.25
            q.startsWith("q3") -> 1.45
            q.startsWith("q4") -> 1.70
            q.startsWith("q5") -> 1.90
            q.startsWith("q6") -> 2.10
            q.startsWith("q8") -> 2.50
            q.startsWith("f16") || q.startsWith("bf16") -> 3.40
            else -> 2.00
        }
    }

    // Header is the "GGUF" magic followed by a little-endian version number
    private fun readGgufHeader(file: File): Pair<Boolean, Int?> {
        // Files shorter than 8 bytes are rejected without being opened.
        if (!file.exists() || file.length() < 8) return false to null

        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(8)
                // A single read can return fewer than 8 bytes; that case is treated as not GGUF.
                val read = input.read(header)
                if (read < 8) return false to null
                val isGguf = header[0] == 'G'.code.toByte() &&
                    header[1] == 'G'.code.toByte() &&
                    header[2] == 'U'.code.toByte() &&
                    header[3] == 'F'.code.toByte()
                // Bytes 4 to 7 are decoded even when the magic does not match, but isGguf is false
                // then.
                val version = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                isGguf to version
            }
        } catch (error: Exception) {
            false to null
        }
    }

    private fun isGgufUri(uri: Uri): Boolean {
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val header = ByteArray(4)
                // return@use leaves only the lambda, so the stream is still closed.
                if (input.read(header) != 4) return@use false
                header[0] == 'G'.code.toByte() &&
                    header[1] == 'G'.code.toByte() &&
                    header[2] == 'U'.code.toByte() &&
                    header[3] == 'F'.code.toByte()
            } ?: false
        } catch (error: Exception) {
            // Any failure to open or read the URI counts as not GGUF.
            false
        }
    }

    private fun extractQuantization(name: String): String? {
        // Only the first match is used. For example, "mistral-7b-q4_k_m.gguf" gives "Q4_K_M".
        val match = Regex("(?i)(q[2-8](?:_[kmsl]+)?(?:_[kmsl]+)?|f16|bf16|f32)").find(name)
        return match?.value?.uppercase(Locale.US)
    }

    private fun extractParamsLabel(name: String): String? {
        // Underscores become spaces, and groupValues[0] is the whole match including the "b". For
        // example, "llama_7b" gives "7B" and "model_13 b" gives "13 B".
        val match = Regex("(?i)(\\d+(?:\\.\\d+)?)\\s*b").find(name.replace("_", " "))
        return match?.groupValues?.get(0)?.uppercase(Locale.US)
    }

    private fun queryDisplayName(uri: Uri): String? {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row is read; null is returned if the provider lacks the column or
            // returns no rows.
            if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
        }
        return null
    }

    private fun queryFileSize(uri: Uri): Long? {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            // SIZE can be null when the provider does not know the size; that case returns null
            // instead of 0.
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                return cursor.getLong(index)
            }
        }
        return null
    }

    private fun sanitizeFileName(name: String): String {
        // Each disallowed character becomes one underscore, so "My Model (1).gguf" becomes
        // "My_Model__1_.gguf".
        return name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    private fun uniqueTargetFile(baseName: String): File {
        val directory = getModelDirectory()
        var candidate = File(directory, baseName)
        if (!candidate.exists()) return candidate

        // dot > 0 keeps a name that starts with a dot, such as ".gguf", whole as the stem, so the
        // suffix goes at the end.
        val dot = baseName.lastIndexOf('.')
        val stem = if (dot > 0) baseName.substring(0, dot) else baseName
        val extension = if (dot > 0) baseName.substring(dot) else ""
        var index = 1
        while (candidate.exists()) {
            candidate = File(directory, "${stem}_$index$extension")
            index += 1
        }
        return candidate
    }

    private fun getModelStorageFreeBytes(): Long {
        // Reports bytes available to the app on the volume that holds the model folder.
        val stat = StatFs(getModelDirectory().absolutePath)
        return stat.availableBytes
    }

    /**
     * Uses 1024-based units with two decimals: 1536 gives "1.50 KB", and values under 1024 are
     * printed as whole bytes.
     */
    fun formatBytes(bytes: Long): String {
        val b = bytes.toDouble()
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        return when {
            b >= gb -> String.format(Locale.US, "%.2f GB", b / gb)
            b >= mb -> String.format(Locale.US, "%.2f MB", b / mb)
            b >= kb -> String.format(Locale.US, "%.2f KB", b / kb)
            else -> "$bytes B"
        }
    }
}
