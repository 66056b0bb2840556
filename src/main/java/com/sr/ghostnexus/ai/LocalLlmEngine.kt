/*
 * Loads a GGUF model file into a native context through NativeLlamaBridge, optionally attaches a
 * multimodal projector for image input, and runs one completion at a time against that context.
 * loadModel first calls unloadInternal, so the engine holds at most one native handle, and the
 * handle and path are stored only after every check has passed. generate needs a loaded handle and
 * uses isGenerating as a one-caller guard. It copies any media URIs into cache files and deletes
 * them after the native call. stopGeneration and unloadInternal ask the native side to stop, then
 * poll isGenerating until the generating call clears it, so the context is never released during a
 * native call.
 */
package com.sr.ghostnexus.ai

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Native llama.cpp engine wrapper for local offline inference.
 */
class LocalLlmEngine(context: Context) {

    /**
     * Null means no model is loaded. It is assigned only after the context and any multimodal
     * setup succeed, so a failed load leaves it null.
     */
    @Volatile
    private var contextHandle: Long? = null

    @Volatile
    private var loadedModelPath: String? = null

    /**
     * True only when projector setup succeeded for the current handle. prepareMediaFiles rejects
     * non-empty media while it is false.
     */
    @Volatile
    private var loadedModelSupportsVision: Boolean = false

    /**
     * Set inside the lock in generate and cleared in its finally block. stopGeneration and
     * unloadInternal read it without the lock while they poll.
     */
    @Volatile
    private var isGenerating = false

    /**
     * Supplies the cache directory, the content resolver and the files directories used below.
     */
    private val appContext = context.applicationContext

    /**
     * The previous model is unloaded before the new file is checked, so even a failing load leaves
     * no model loaded. Errors come back as a failed Result instead of being thrown.
     */
    suspend fun loadModel(modelFile: File, contextLength: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            unloadInternal()
            if (!modelFile.exists() || !modelFile.isFile) {
                throw IllegalStateException("Model file not found.")
            }
            if (!isGgufFile(modelFile)) {
                throw IllegalStateException("Model file is not a readable GGUF file.")
            }

            val createdHandle = NativeLlamaBridge.nativeCreateContext(
                modelPath = modelFile.absolutePath,
                contextLength = contextLength,
                batchSize = 512,
                threadCount = 0,
                gpuLayers = 0,
                useMmap = false,
                useMlock = false
            )
            // A zero handle is the native signal that context creation failed.
            if (createdHandle == 0L) {
                throw IllegalStateException("Failed to initialize model context.")
            }
            // Until contextHandle is assigned, this block owns createdHandle, so any failure from
            // here on frees it before rethrowing.
            try {
                // The need for vision is decided by the file name alone. For example,
                // "llava-vision-q4.gguf" requires an mmproj file, and "llama-q4.gguf" does not.
                val visionRequested = looksLikeVisionModel(modelFile.name)
                if (visionRequested) {
                    val mmproj = findMmprojModule()
                        ?: throw IllegalStateException("Vision model requires mmproj in the Image module folder.")
                    // Both the init call and the enabled query must return true. Otherwise the
                    // load fails even if the init call reported success.
                    val multimodalReady = NativeLlamaBridge.nativeInitMultimodal(
                        handle = createdHandle,
                        mmprojPath = mmproj.absolutePath,
                        useGpu = true,
                        imageMinTokens = -1,
                        imageMaxTokens = -1
                    ) && NativeLlamaBridge.nativeIsMultimodalEnabled(createdHandle)
                    if (!multimodalReady) {
                        throw IllegalStateException("Failed to initialize multimodal runtime.")
                    }
                    if (!NativeLlamaBridge.nativeSupportsVision(createdHandle)) {
                        throw IllegalStateException("Loaded multimodal runtime does not expose vision support.")
                    }
                    loadedModelSupportsVision = true
                } else {
                    loadedModelSupportsVision = false
                }
                // The handle and path are published last, after all checks, so readers never see a
                // half-initialised model.
                contextHandle = createdHandle
                loadedModelPath = modelFile.absolutePath
            } catch (t: Throwable) {
                runCatching { NativeLlamaBridge.nativeReleaseContext(createdHandle) }
                throw t
            }
        }
    }

    /**
     * Text-only overload that passes an empty media list, which skips the vision check in
     * prepareMediaFiles.
     */
    suspend fun generate(prompt: String, onToken: (String) -> Unit): Result<String> {
        return generate(prompt = prompt, mediaUris = emptyList(), onToken = onToken)
    }

    suspend fun generate(
        prompt: String,
        mediaUris: List<Uri>,
        onToken: (String) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val handle = contextHandle ?: throw IllegalStateException("No model loaded.")
            // The check and the assignment run under one lock, an atomic test-and-set.
            synchronized(this) {
                if (isGenerating) throw IllegalStateException("Generation already in progress.")
                isGenerating = true
            }
            // Media is copied after isGenerating is set; a copy failure clears it in the finally.
            var mediaFiles = emptyList<File>()
            try {
                mediaFiles = prepareMediaFiles(mediaUris)
                // The native call returns the whole completion at once. orEmpty turns null into
                // "", and onToken then receives the text as one chunk only when it is non-empty.
                val output = NativeLlamaBridge.nativeGenerate(
                    handle = handle,
                    prompt = prompt,
                    mediaPaths = mediaFiles.map { it.absolutePath }.toTypedArray(),
                    nPredict = 512,
                    temperature = 0.7f,
                    topK = 40,
                    topP = 0.95f,
                    stopWords = emptyArray()
                ).orEmpty()
                if (output.isNotEmpty()) {
                    onToken(output)
                }
                output
            } finally {
                // Cleared before the media files are deleted, which releases anyone polling in
                // stopGeneration or unloadInternal as soon as the native call returns.
                isGenerating = false
                mediaFiles.forEach { file ->
                    runCatching { file.delete() }
                }
            }
        }
    }

    suspend fun stopGeneration() = withContext(Dispatchers.IO) {
        contextHandle?.let { handle ->
            runCatching { NativeLlamaBridge.nativeStopCompletion(handle) }
        }
        // The generating call clears the flag once its native call has returned, so a new
        // generation cannot overlap it; with no model loaded there is none to wait for.
        while (isGenerating && contextHandle != null) delay(10)
        isGenerating = false
    }

    suspend fun unload() = withContext(Dispatchers.IO) {
        unloadInternal()
    }

    fun hasLoadedModel(): Boolean = contextHandle != null

    fun isLoadedFor(path: String?): Boolean = path != null && loadedModelPath == path && contextHandle != null

    fun isGenerating(): Boolean = isGenerating

    fun supportsImageGeneration(): Boolean = false

    fun supportsVisionInput(): Boolean = true

    fun supportsVisionModelLoad(): Boolean = true

    fun visionModelLoadBlockReason(): String = "Vision runtime is available in this build."

    /**
     * Blocks its thread with Thread.sleep while waiting. Both callers run it on Dispatchers.IO.
     * With no handle, it only resets the fields.
     */
    private fun unloadInternal() {
        contextHandle?.let { handle ->
            // A running generation is stopped and left to return before its context is freed.
            if (isGenerating) runCatching { NativeLlamaBridge.nativeStopCompletion(handle) }
            while (isGenerating) Thread.sleep(10)
            runCatching { NativeLlamaBridge.nativeReleaseContext(handle) }
        }
        contextHandle = null
        loadedModelPath = null
        loadedModelSupportsVision = false
        isGenerating = false
    }

    private fun prepareMediaFiles(mediaUris: List<Uri>): List<File> {
        // An empty list returns before the vision check, so text-only generation works on any
        // model.
        if (mediaUris.isEmpty()) return emptyList()
        if (!loadedModelSupportsVision) {
            throw IllegalStateException("The loaded model does not support vision input.")
        }
        // Copies made before a failing item are deleted with it, as the caller never gets them.
        val copied = mutableListOf<File>()
        // Each URI becomes its own cache file, and the list keeps the same order as mediaUris.
        return try { mediaUris.map { uri ->
            val extension = guessExtension(uri)
            val cacheDir = File(appContext.cacheDir, "ai_media").apply { mkdirs() }
            // The counter is in the companion object, so names stay unique across instances within
            // the process, for example media_1.jpg followed by media_2.png.
            val output = File(cacheDir, "media_${MEDIA_COUNTER.incrementAndGet()}$extension").also { copied += it }
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                output.outputStream().use { out ->
                    input.copyTo(out)
                }
            } ?: throw IllegalStateException("Unable to read selected media input.")
            // A zero-length copy is treated as unreadable media and fails the whole batch.
            if (!output.exists() || output.length() == 0L) {
                throw IllegalStateException("Media input is empty or unreadable.")
            }
            output
        } } catch (t: Throwable) {
            copied.forEach { runCatching { it.delete() } }
            throw t
        }
    }

    /**
     * The provider's display name is preferred over the last URI segment. For example,
     * "Photo.JPEG" becomes ".jpg", and "scan.tiff" falls through to ".bin".
     */
    private fun guessExtension(uri: Uri): String {
        val name = (queryDisplayName(uri) ?: uri.lastPathSegment).orEmpty().lowercase(Locale.US)
        return when {
            name.endsWith(".jpg") || name.endsWith(".jpeg") -> ".jpg"
            name.endsWith(".png") -> ".png"
            name.endsWith(".webp") -> ".webp"
            name.endsWith(".bmp") -> ".bmp"
            else -> ".bin"
        }
    }

    /**
     * Returns null when the provider gives no cursor, lacks the display-name column or has no
     * rows.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }
    }

    /**
     * Checks only the four-byte "GGUF" magic at the start. A file shorter than four bytes, or any
     * read error, yields false.
     */
    private fun isGgufFile(file: File): Boolean {
        return runCatching {
            file.inputStream().use { input ->
                val magic = ByteArray(4)
                if (input.read(magic) != 4) return@runCatching false
                magic[0] == 'G'.code.toByte() &&
                    magic[1] == 'G'.code.toByte() &&
                    magic[2] == 'U'.code.toByte() &&
                    magic[3] == 'F'.code.toByte()
            }
        }.getOrDefault(false)
    }

    private fun findMmprojModule(): File? {
        // Looks in the external files directory when one is available and falls back to internal
        // storage otherwise.
        val root = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "ai/modules/image")
        if (!root.exists()) return null
        // When several .gguf files contain "mmproj", the one modified most recently is chosen.
        return root.listFiles()
            ?.filter { it.isFile && it.extension.equals("gguf", ignoreCase = true) && it.name.contains("mmproj", ignoreCase = true) }
            ?.maxByOrNull { it.lastModified() }
    }

    private fun looksLikeVisionModel(fileName: String): Boolean {
        val lower = fileName.lowercase(Locale.US)
        // A plain substring test on the lowercased name, so "Qwen2-VL-7B.gguf" matches through
        // "vl".
        return lower.contains("vision") || lower.contains("vl") || lower.contains("qwen3vl")
    }

    private companion object {
        private val MEDIA_COUNTER = AtomicLong(0L)
    }
}
