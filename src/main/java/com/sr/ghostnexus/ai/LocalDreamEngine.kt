/*
 * Runs an on-device image diffusion runtime as a separate native process that serves HTTP on a
 * loopback port, and turns its streamed results into PNG files. loadModel finds the model files
 * and picks a CPU (mnn) or NPU (qnn) backend. It then extracts the runtime executable and
 * libraries into app storage, starts the process and polls until the process answers or logs that
 * it is listening. generateImage then posts one request to /generate and reads server-sent events
 * until the stream ends. Volatile fields carry the process, the loaded model and the readiness and
 * generation flags between callers, the output monitor coroutine and cancelGeneration. loadModel
 * must succeed before generateImage, and stopServer, reached through unload, close or a failed
 * start, resets all of that state.
 */
package com.sr.ghostnexus.ai

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds at most one runtime process at a time, because every start in loadModel is preceded by
 * stopServer.
 */
class LocalDreamEngine(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Used only to launch the output monitor; the supervisor job keeps one failed child from
     * cancelling the scope, and close cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by cancelGeneration and reset under the lock when a generation starts and by stopServer;
     * the event read loop checks it on every line and once more after the stream ends.
     */
    private val generationCancelled = AtomicBoolean(false)

    @Volatile private var serverProcess: Process? = null
    @Volatile private var monitorJob: Job? = null
    /**
     * Set by the monitor when the runtime prints its listening line; waitForServer accepts it as
     * readiness even when the HTTP probes fail.
     */
    @Volatile private var serverListeningHint: Boolean = false
    @Volatile private var currentModelPath: String? = null
    @Volatile private var currentBackend: String? = null
    /**
     * Becomes true only after tryStartServer's wait succeeds; cleared by stopServer, by the
     * monitor once the process output ends, and by generateImage when a failed health probe finds
     * the process dead.
     */
    @Volatile private var isServerReady = false
    /**
     * Published so that cancelGeneration, running in another coroutine, can disconnect the
     * in-flight request and make the blocked read fail.
     */
    @Volatile private var activeGenerationConnection: HttpURLConnection? = null

    /**
     * Guards against overlapping generations; set under the lock in generateImage and cleared in
     * its finally block, by cancelGeneration and by stopServer.
     */
    @Volatile
    var isGenerating: Boolean = false
        private set

    val loadedBackend: String? get() = currentBackend
    val loadedModelPath: String? get() = currentModelPath

    /**
     * Checks four places in the order that the start path uses them: the installed native library
     * directory, a copy already extracted into filesDir, the qnnlibs asset, and a lib/<abi>/ entry
     * inside the APK. Returns true if any of them exists; it does not test whether the file can
     * run.
     */
    fun isAvailable(): Boolean {
        val nativeExecutable = File(appContext.applicationInfo.nativeLibraryDir, EXECUTABLE_NAME)
        if (nativeExecutable.exists()) return true

        val runtimeExecutable = File(File(appContext.filesDir, RUNTIME_DIR), EXECUTABLE_NAME)
        if (runtimeExecutable.exists()) return true

        if (hasExecutableInAssets()) return true
        return findExecutableInApk() != null
    }

    /**
     * All four conditions must hold: a path was given, it equals the running model's path, the
     * process is alive and the startup wait finished. A null path is never reported as loaded.
     */
    fun isLoadedFor(modelPath: String?): Boolean =
        modelPath != null && currentModelPath == modelPath && serverProcess?.isAlive == true && isServerReady

    /**
     * Unlike isLoadedFor, this ignores which model is loaded.
     */
    fun hasLoadedModel(): Boolean = serverProcess?.isAlive == true && isServerReady

    /**
     * Errors come back as a failed Result rather than being thrown; the body runs on the IO
     * dispatcher because it reads files and zip archives and blocks on process startup.
     */
    suspend fun loadModel(model: InstalledImageModel): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (!isAvailable()) throw IllegalStateException("Image runtime binary is missing from this build.")

            val modelRoot = model.rootDir
            if (!modelRoot.exists() || !modelRoot.isDirectory) {
                throw IllegalStateException("Image model directory not found.")
            }

            // Returning here keeps a healthy server for the same model root without restarting it.
            if (isLoadedFor(modelRoot.absolutePath)) return@runCatching

            // Tears down any previous server before the new files are checked, so a failure later
            // in this method leaves nothing loaded.
            stopServer()

            // Each search looks in the root and up to three levels below for that backend's unet
            // file; a model may supply one layout, the other, or both.
            val cpuModelDir = resolveModelDir(modelRoot, isCpu = true)
            val npuModelDir = resolveModelDir(modelRoot, isCpu = false)
            if (cpuModelDir == null && npuModelDir == null) {
                throw IllegalStateException("Could not find required image model files (unet.mnn or unet.bin).")
            }

            val requestedBackend = when (model.backend) {
                ImageBackend.MNN -> "mnn"
                ImageBackend.QNN -> "qnn"
                ImageBackend.AUTO -> "auto"
            }
            val isNpuSupported = isNpuSupportedInternal()
            // An explicit backend needs its own layout and yields null without it. AUTO prefers
            // qnn when an NPU layout exists and the SoC check passes, then mnn, then qnn without
            // that support. Example: with both layouts on a device whose SoC string fails the
            // check, mnn is chosen; with only an NPU layout, qnn is chosen anyway. The Boolean in
            // each triple is the isCpu flag.
            val selectedBackend = when (requestedBackend) {
                "mnn" -> cpuModelDir?.let { Triple("mnn", it, true) }
                "qnn" -> npuModelDir?.let { Triple("qnn", it, false) }
                else -> when {
                    npuModelDir != null && isNpuSupported -> Triple("qnn", npuModelDir, false)
                    cpuModelDir != null -> Triple("mnn", cpuModelDir, true)
                    npuModelDir != null -> Triple("qnn", npuModelDir, false)
                    else -> null
                }
            } ?: throw IllegalStateException("No compatible backend for this image model.")

            val (backendType, modelDir, isCpu) = selectedBackend
            // Only the unet file was used to locate the directory, so the remaining files for that
            // backend are checked here and each missing one is named in the message.
            val missingModelFiles = missingRequiredModelFiles(modelDir, isCpu)
            if (missingModelFiles.isNotEmpty()) {
                throw IllegalStateException("Image model is missing required files: ${missingModelFiles.joinToString(", ")}")
            }

            val modelPath = modelRoot.absolutePath
            val firstAttempt = tryStartServer(modelPath, modelDir, backendType, isCpu)
            if (!firstAttempt.success) {
                // Only a failed qnn start falls back, and only when a CPU layout was found; the
                // stop clears whatever the failed attempt left before the mnn start. A failed mnn
                // start, or a failed qnn start without CPU files, fails with the first error.
                if (backendType == "qnn" && cpuModelDir != null) {
                    stopServer()
                    val fallback = tryStartServer(modelPath, cpuModelDir, "mnn", true)
                    if (!fallback.success) {
                        throw IllegalStateException("QNN failed: ${firstAttempt.error}. MNN fallback failed: ${fallback.error}")
                    }
                } else {
                    throw IllegalStateException(firstAttempt.error ?: "Failed to start image runtime.")
                }
            }
        }
    }

    /**
     * Requires a loaded model and allows one generation at a time. onProgress runs on the IO
     * thread that reads the stream, with a total of at least 1. The result is a PNG written under
     * the cache directory, with the dimensions, seed and timing reported by the runtime.
     */
    suspend fun generateImage(
        prompt: String,
        negativePrompt: String = "",
        steps: Int = 20,
        guidanceScale: Double = 7.5,
        width: Int = 512,
        height: Int = 512,
        previewInterval: Int = 2,
        streamPreview: Boolean = true,
        onProgress: ((step: Int, totalSteps: Int) -> Unit)? = null
    ): Result<GeneratedLocalImage> = withContext(Dispatchers.IO) {
        runCatching {
            if (!isServerReady || serverProcess?.isAlive != true) {
                throw IllegalStateException("Image runtime is not loaded.")
            }
            // An early check; it is repeated with the assignment under one lock below, so two
            // concurrent callers cannot both start.
            if (isGenerating) throw IllegalStateException("Image generation already in progress.")

            val healthReady = checkServerHealth()
            if (!healthReady) {
                // A failed health probe is tolerated as long as the runtime process is still alive.
                if (serverProcess?.isAlive != true) {
                    isServerReady = false
                    throw IllegalStateException("Image runtime is not responsive. Reload the image model.")
                }
                Log.w(TAG, "Health probe failed; continuing because runtime process is alive.")
            }

            synchronized(this) {
                if (isGenerating) throw IllegalStateException("Image generation already in progress.")
                // Clearing the flag here, under the same lock that claims isGenerating, discards a
                // cancel that arrived before this run started.
                generationCancelled.set(false)
                isGenerating = true
            }

            var conn: HttpURLConnection? = null
            try {
                val body = JSONObject().apply {
                    put("prompt", prompt)
                    put("negative_prompt", negativePrompt)
                    put("steps", steps)
                    put("cfg", guidanceScale)
                    // A fresh seed in [0, Int.MAX_VALUE) for each call; the seed that is returned
                    // is read back from the complete event.
                    put("seed", (Math.random() * Int.MAX_VALUE).toInt())
                    put("width", width)
                    put("height", height)
                    put("scheduler", "dpm")
                    put("show_diffusion_process", streamPreview)
                    // A stride below 1 is raised to 1, so 0 or a negative interval still sends a
                    // valid stride.
                    put("show_diffusion_stride", previewInterval.coerceAtLeast(1))
                }

                val baseUrl = "http://127.0.0.1:$SERVER_PORT"
                conn = (URL("$baseUrl/generate").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "text/event-stream")
                    connectTimeout = 10_000
                    // The ten-minute read timeout bounds each blocking read on the stream, not the
                    // whole generation.
                    readTimeout = 600_000
                }
                // Published before the body is written, so a cancel during the upload can already
                // disconnect.
                activeGenerationConnection = conn

                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }

                // Reading responseCode sends the request and waits for the status line; any
                // non-200 status becomes an error that carries the error body when it can be read.
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    val errorText = runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull() ?: ""
                    val message = conn.responseMessage ?: ""
                    throw IllegalStateException("Image runtime returned $code. $message $errorText")
                }

                var completePayload: JSONObject? = null
                // Keeps the name from an "event:" line until the next data line uses it. Example:
                // "event: progress" followed by data {"step":3,"total_steps":20} reports step 3 of
                // 20, because the JSON has no type field and the pending name is used.
                var pendingEvent = ""
                BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Checked before parsing, so a cancel takes effect at the next line even
                        // when the disconnect has not yet broken the read.
                        if (generationCancelled.get()) {
                            throw IllegalStateException("Generation cancelled.")
                        }

                        val trimmed = line.trim()
                        if (trimmed.startsWith("event: ")) {
                            pendingEvent = trimmed.substring(7).trim()
                            continue
                        }

                        if (!trimmed.startsWith("data: ")) continue
                        val dataStr = trimmed.substring(6)
                        // Blank and unparsable data lines also drop the pending name, so it cannot
                        // attach to a later line.
                        if (dataStr.isBlank()) {
                            pendingEvent = ""
                            continue
                        }

                        val data = runCatching { JSONObject(dataStr) }.getOrNull()
                        if (data == null) {
                            pendingEvent = ""
                            continue
                        }

                        // A "type" field in the JSON wins over the event line; types other than
                        // the three below are ignored.
                        val eventType = data.optString("type", pendingEvent)
                        when (eventType) {
                            "progress" -> {
                                val step = data.optInt("step", 0)
                                val total = data.optInt("total_steps", steps)
                                onProgress?.invoke(step, total.coerceAtLeast(1))
                            }
                            "complete" -> completePayload = data
                            "error" -> {
                                val msg = data.optString("message").ifBlank { data.optString("error") }
                                // An error event with no message and no error text is ignored, and
                                // reading continues.
                                if (msg.isNotBlank()) throw IllegalStateException(msg)
                            }
                        }
                        pendingEvent = ""
                    }
                }

                // Catches a cancel that let the stream end normally instead of breaking the read.
                if (generationCancelled.get()) {
                    throw IllegalStateException("Generation cancelled.")
                }

                val complete = completePayload ?: throw IllegalStateException("No completed image result returned.")
                val imageRgb = complete.optString("image")
                if (imageRgb.isBlank()) {
                    throw IllegalStateException("Image runtime returned an empty image payload.")
                }

                // The runtime's reported size wins over the requested one, because saveRgbToPng
                // checks the byte count against the size it is given.
                val completeWidth = complete.optInt("width", width)
                val completeHeight = complete.optInt("height", height)
                val seed = complete.optInt("seed", 0)
                val generationTimeMs = complete.optLong("generation_time_ms", 0L)

                val outputDir = File(appContext.cacheDir, "ai/generated_images")
                if (!outputDir.exists()) outputDir.mkdirs()
                val outputFile = File(outputDir, "${UUID.randomUUID()}.png")
                saveRgbToPng(imageRgb, completeWidth, completeHeight, outputFile)

                GeneratedLocalImage(
                    file = outputFile,
                    width = completeWidth,
                    height = completeHeight,
                    seed = seed,
                    generationTimeMs = generationTimeMs
                )
            } finally {
                // Runs on success, failure and cancel alike, so the connection is released and the
                // next generation can start.
                activeGenerationConnection = null
                conn?.disconnect()
                isGenerating = false
            }
        }
    }

    /**
     * Signals the running generation, breaks its connection, then waits in 10 ms steps until that
     * run has left its finally block. If nothing is running, it returns right after setting the
     * flag, and the next generation clears that flag.
     */
    suspend fun cancelGeneration() = withContext(Dispatchers.IO) {
        generationCancelled.set(true)
        activeGenerationConnection?.let { conn ->
            runCatching { conn.disconnect() }
        }
        // The cancelled run unwinds and clears its own state first, so a new generation that
        // starts right after this cannot have its connection or flag cleared by the old run.
        while (isGenerating) delay(10)
        activeGenerationConnection = null
        isGenerating = false
    }

    /**
     * Stops the server but, unlike close, leaves the coroutine scope uncancelled.
     */
    suspend fun unload() = withContext(Dispatchers.IO) {
        stopServer()
    }

    fun close() {
        scope.cancel()
        stopServer()
    }

    /**
     * Carries a start failure as a message, so loadModel can combine the qnn and mnn errors.
     */
    private data class StartResult(val success: Boolean, val error: String? = null)

    /**
     * Never throws: every failure, including a timeout or an early exit, becomes a StartResult
     * holding the throwable's message. On success the process runs, the model path and backend are
     * recorded and isServerReady is true.
     */
    private suspend fun tryStartServer(modelPath: String, modelDir: File, backendType: String, isCpu: Boolean): StartResult {
        return try {
            // Runs on every start, so the QNN libraries are mirrored into the runtime directory
            // before the process needs them.
            val runtimeDir = prepareRuntimeDir()
            val candidateNativeExecutable = File(appContext.applicationInfo.nativeLibraryDir, EXECUTABLE_NAME)
            // Called every time, whatever the native copy's state; its result is used only when
            // the native copy is absent.
            val fallbackExecutable = ensureRuntimeExecutable(runtimeDir)

            val executable = when {
                candidateNativeExecutable.exists() -> candidateNativeExecutable.apply { setExecutable(true, true) }
                fallbackExecutable != null && fallbackExecutable.exists() -> fallbackExecutable.apply { setExecutable(true, true) }
                else -> {
                    val fallbackPath = fallbackExecutable?.absolutePath ?: File(runtimeDir, EXECUTABLE_NAME).absolutePath
                    throw IllegalStateException(
                        "Executable not found in native libs (${candidateNativeExecutable.absolutePath}) or runtime dir ($fallbackPath)."
                    )
                }
            }

            val command = buildCommand(executable, modelDir, runtimeDir, isCpu)
            val environment = buildEnvironment(runtimeDir)

            val processBuilder = ProcessBuilder(command).apply {
                // The working directory is the executable's own folder, and stderr is merged into
                // stdout so the monitor reads a single stream.
                directory(executable.parentFile)
                redirectErrorStream(true)
                environment().putAll(environment)
            }

            serverProcess = processBuilder.start()
            currentModelPath = modelPath
            currentBackend = backendType
            isServerReady = false
            // Reset before the monitor starts, so a hint from an earlier process cannot satisfy
            // this wait.
            serverListeningHint = false

            startMonitor()

            // The CPU backend gets a longer startup timeout.
            val startupTimeoutMs = if (isCpu) 180_000L else 120_000L
            val ready = waitForServer(startupTimeoutMs)
            if (!ready) {
                // Read before stopServer, which nulls serverProcess; exitValue is asked for only
                // once the process has ended. Example: an exit with code 1 reports "exited with
                // code 1" instead of a timeout.
                val processExited = serverProcess?.isAlive != true
                val exitCode = if (processExited) runCatching { serverProcess?.exitValue() }.getOrNull() else null
                stopServer()
                if (processExited) {
                    throw IllegalStateException("Image runtime exited with code $exitCode before becoming ready.")
                }
                throw IllegalStateException("Image runtime did not become ready within ${startupTimeoutMs / 1000}s.")
            }

            isServerReady = true
            StartResult(success = true)
        } catch (t: Throwable) {
            StartResult(success = false, error = t.message ?: "Unknown runtime error.")
        }
    }

    /**
     * Returns filesDir/runtime_libs, created when missing, after mirroring every file in the
     * qnnlibs asset folder into it with owner-only read and execute bits. A file is copied again
     * only when it is absent or its length differs from the asset's available() count. Any asset
     * error is logged and the directory is still returned, so the CPU path keeps working.
     */
    private fun prepareRuntimeDir(): File {
        val runtimeDir = File(appContext.filesDir, RUNTIME_DIR)
        if (!runtimeDir.exists()) {
            runtimeDir.mkdirs()
        }

        // Optional QNN runtime assets: these are only required for NPU backend.
        try {
            val assets = appContext.assets.list("qnnlibs").orEmpty()
            assets.forEach { asset ->
                val outFile = File(runtimeDir, asset)
                val needsCopy = !outFile.exists() || outFile.length() != appContext.assets.open("qnnlibs/$asset").use { it.available().toLong() }
                if (needsCopy) {
                    appContext.assets.open("qnnlibs/$asset").use { input ->
                        FileOutputStream(outFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                outFile.setReadable(true, true)
                outFile.setExecutable(true, true)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "QNN assets unavailable (CPU-only is still supported): ${t.message}")
        }

        runtimeDir.setReadable(true, true)
        runtimeDir.setExecutable(true, true)
        return runtimeDir
    }

    private fun resolveModelDir(root: File, isCpu: Boolean): File? {
        val requiredFile = if (isCpu) "unet.mnn" else "unet.bin"
        // maxDepth is the current depth, starting at 0 for the root.
        return resolveModelDirSearch(requiredFile, root, maxDepth = 0)
    }

    /**
     * Depth-first search that returns the first directory directly containing the file: the root
     * first, then children in listFiles order, stopping past depth 3. Example: root/a/b/c/unet.mnn
     * is found at depth 3, but a file one level deeper is not. An unreadable directory gives a
     * null list and is skipped.
     */
    private fun resolveModelDirSearch(requiredFile: String, dir: File, maxDepth: Int): File? {
        if (maxDepth > 3) return null
        val direct = File(dir, requiredFile)
        if (direct.exists()) return dir

        dir.listFiles()?.filter { it.isDirectory }?.forEach { child ->
            resolveModelDirSearch(requiredFile, child, maxDepth + 1)?.let { return it }
        }
        return null
    }

    /**
     * Returns the names of missing files for the chosen backend; an empty list lets the start
     * proceed. The NPU branch checks no clip file.
     */
    private fun missingRequiredModelFiles(modelDir: File, isCpu: Boolean): List<String> {
        val missing = mutableListOf<String>()
        if (isCpu) {
            val hasClip = File(modelDir, "clip.mnn").exists() || File(modelDir, "clip_v2.mnn").exists()
            // Either clip file satisfies the check; buildCommand passes whichever one exists.
            if (!hasClip) missing += "clip.mnn|clip_v2.mnn"
            if (!File(modelDir, "unet.mnn").exists()) missing += "unet.mnn"
            if (!File(modelDir, "vae_decoder.mnn").exists()) missing += "vae_decoder.mnn"
            if (!File(modelDir, "tokenizer.json").exists()) missing += "tokenizer.json"
        } else {
            if (!File(modelDir, "unet.bin").exists()) missing += "unet.bin"
            if (!File(modelDir, "vae_decoder.bin").exists()) missing += "vae_decoder.bin"
            if (!File(modelDir, "tokenizer.json").exists()) missing += "tokenizer.json"
        }
        return missing
    }

    private fun isNpuSupportedInternal(): Boolean {
        // Build.SOC_MODEL needs API level S; on older versions the string is empty, the check is
        // false, and AUTO never prefers qnn there.
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else ""
        return socModel.startsWith("SM") || socModel.startsWith("QCS") || socModel.startsWith("QCM")
    }

    /**
     * Produces the argv for ProcessBuilder: the executable path followed by flag and value pairs.
     * Both layouts pass the same port and an embedding size of 768. The CPU layout adds --cpu, and
     * the NPU layout points --backend and --system_library at libraries that prepareRuntimeDir
     * extracted. Optional vae encoders are appended only when present.
     */
    private fun buildCommand(
        executable: File,
        modelDir: File,
        runtimeDir: File,
        isCpu: Boolean
    ): MutableList<String> {
        // Either CPU clip file may be present; the one that exists is passed.
        val cpuClip = listOf("clip.mnn", "clip_v2.mnn").firstOrNull { File(modelDir, it).exists() }
        return if (isCpu) {
            mutableListOf(
                executable.absolutePath,
                "--clip", File(modelDir, cpuClip ?: "clip.mnn").absolutePath,
                "--unet", File(modelDir, "unet.mnn").absolutePath,
                "--vae_decoder", File(modelDir, "vae_decoder.mnn").absolutePath,
                "--tokenizer", File(modelDir, "tokenizer.json").absolutePath,
                "--port", SERVER_PORT.toString(),
                "--text_embedding_size", "768",
                "--cpu"
            ).apply {
                val vaeEncoder = File(modelDir, "vae_encoder.mnn")
                if (vaeEncoder.exists()) {
                    addAll(listOf("--vae_encoder", vaeEncoder.absolutePath))
                }
            }
        } else {
            // The clip path is a CPU .mnn file when one exists, otherwise clip.bin, and
            // --use_cpu_clip is added in exactly that first case.
            mutableListOf(
                executable.absolutePath,
                "--clip", File(modelDir, cpuClip ?: "clip.bin").absolutePath,
                "--unet", File(modelDir, "unet.bin").absolutePath,
                "--vae_decoder", File(modelDir, "vae_decoder.bin").absolutePath,
                "--tokenizer", File(modelDir, "tokenizer.json").absolutePath,
                "--backend", File(runtimeDir, "libQnnHtp.so").absolutePath,
                "--system_library", File(runtimeDir, "libQnnSystem.so").absolutePath,
                "--port", SERVER_PORT.toString(),
                "--text_embedding_size", "768"
            ).apply {
                if (File(modelDir, "clip.mnn").exists() || File(modelDir, "clip_v2.mnn").exists()) {
                    add("--use_cpu_clip")
                }
                val vaeEncoder = File(modelDir, "vae_encoder.bin")
                if (vaeEncoder.exists()) {
                    addAll(listOf("--vae_encoder", vaeEncoder.absolutePath))
                }
            }
        }
    }

    /**
     * The runtime directory comes first in LD_LIBRARY_PATH, so libraries extracted there are found
     * before system copies; both DSP paths point only at it.
     */
    private fun buildEnvironment(runtimeDir: File): Map<String, String> {
        val ldPaths = mutableListOf(
            runtimeDir.absolutePath,
            "/system/lib64",
            "/vendor/lib64",
            "/vendor/lib64/egl",
        )
        // Adds the folder that the Mali GLES link resolves into. Example: if it resolves to
        // /vendor/lib64/egl/libGLES_mali.so, the parent name is egl, so /vendor/lib64/egl/egl is
        // added and the duplicate /vendor/lib64/egl is skipped. Any error leaves the base list
        // unchanged.
        runCatching {
            val eglLink = File("/system/vendor/lib64/egl/libGLES_mali.so")
            if (eglLink.exists()) {
                val path = eglLink.canonicalPath
                val subdir = path.split("/").getOrNull(path.split("/").size - 2)
                if (!subdir.isNullOrBlank()) {
                    val candidates = listOf(
                        "/vendor/lib64/$subdir",
                        "/vendor/lib64/egl/$subdir"
                    )
                    candidates.forEach { dir ->
                        if (!ldPaths.contains(dir)) {
                            ldPaths.add(dir)
                        }
                    }
                }
            }
        }

        return mapOf(
            "LD_LIBRARY_PATH" to ldPaths.joinToString(":"),
            "DSP_LIBRARY_PATH" to runtimeDir.absolutePath,
            "ADSP_LIBRARY_PATH" to runtimeDir.absolutePath,
        )
    }

    /**
     * Opening the asset is the existence test; a missing asset throws and yields false.
     */
    private fun hasExecutableInAssets(): Boolean = runCatching {
        appContext.assets.open("qnnlibs/$EXECUTABLE_NAME").use { true }
    }.getOrDefault(false)

    /**
     * Returns the entry name for the first ABI, in the device's preferred order, that has the
     * executable packed in the APK; returns null when none has it or the APK cannot be read.
     */
    private fun findExecutableInApk(): String? {
        val apkPath = appContext.applicationInfo.sourceDir ?: return null
        return runCatching {
            ZipFile(apkPath).use { zip ->
                val abis = Build.SUPPORTED_ABIS
                abis.firstNotNullOfOrNull { abi ->
                    val entry = "lib/$abi/$EXECUTABLE_NAME"
                    if (zip.getEntry(entry) != null) entry else null
                }
            }
        }.getOrNull()
    }

    /**
     * Returns a non-empty copy already in the runtime directory; otherwise copies the asset;
     * otherwise extracts the APK entry for the first supported ABI that has one. Returns null when
     * every source fails, and the returned file gets owner-only read and execute bits.
     */
    private fun ensureRuntimeExecutable(runtimeDir: File): File? {
        val fallback = File(runtimeDir, EXECUTABLE_NAME)
        if (fallback.exists() && fallback.length() > 0) {
            fallback.setReadable(true, true)
            fallback.setExecutable(true, true)
            return fallback
        }

        val copiedFromAssets = runCatching {
            appContext.assets.open("qnnlibs/$EXECUTABLE_NAME").use { input ->
                FileOutputStream(fallback).use { output ->
                    input.copyTo(output)
                }
            }
            true
        }.getOrDefault(false)

        if (!copiedFromAssets) {
            val apkPath = appContext.applicationInfo.sourceDir ?: return null
            val found = runCatching {
                ZipFile(apkPath).use { zip ->
                    for (abi in Build.SUPPORTED_ABIS) {
                        val entryName = "lib/$abi/$EXECUTABLE_NAME"
                        val entry = zip.getEntry(entryName) ?: continue
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(fallback).use { output ->
                                input.copyTo(output)
                            }
                        }
                        // Leaves the use block, closing the zip, as soon as one ABI's copy is
                        // written.
                        return@use true
                    }
                    false
                }
            }.getOrDefault(false)

            if (!found) return null
        }

        fallback.setReadable(true, true)
        fallback.setExecutable(true, true)
        return fallback
    }

    /**
     * Polls every 500 ms until the deadline and returns false at once if the process is gone, so a
     * crash is reported without waiting out the timeout. Each round can also spend up to about
     * four seconds in the two HTTP probes, so the real wait can exceed timeoutMs by one round.
     */
    private suspend fun waitForServer(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs

        while (System.currentTimeMillis() < deadline) {
            val process = serverProcess
            if (process == null || !process.isAlive) return false

            if (checkServerReachable()) return true
            // The "server listening on" line in the runtime output also counts as ready.
            if (serverListeningHint) return true
            delay(500)
        }
        return false
    }

    /**
     * Cancels any earlier monitor, then reads the process's merged output line by line and logs
     * each line until the stream ends. It then waits for the exit code and clears readiness, so
     * hasLoadedModel turns false once the process dies.
     */
    private fun startMonitor() {
        monitorJob?.cancel()
        val process = serverProcess ?: return
        monitorJob = scope.launch {
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.contains("server listening on", ignoreCase = true)) {
                            serverListeningHint = true
                        }
                        Log.i(TAG, "[runtime] $line")
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Runtime output monitor stopped: ${t.message}")
            }

            val code = runCatching { process.waitFor() }.getOrDefault(-1)
            // Exit codes 0 and 143 are not logged as unexpected; every code still clears readiness
            // below.
            if (code != 0 && code != 143) {
                Log.w(TAG, "Runtime exited unexpectedly with code $code")
            }
            isServerReady = false
            serverListeningHint = false
        }
    }

    /**
     * Asks the process to end, waits up to five seconds, then kills it; errors are swallowed there
     * so the state reset below always runs. The reset also clears isGenerating, the active
     * connection and the cancel flag.
     */
    private fun stopServer() {
        monitorJob?.cancel()
        monitorJob = null

        serverProcess?.let { process ->
            runCatching {
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            }
        }

        serverProcess = null
        currentModelPath = null
        currentBackend = null
        isServerReady = false
        serverListeningHint = false
        activeGenerationConnection = null
        isGenerating = false
        generationCancelled.set(false)
    }

    private fun checkServerHealth(): Boolean = checkServerReachable()

    /**
     * Each probe uses one-second connect and read timeouts.
     */
    private fun checkServerReachable(): Boolean {
        // Prefer the health endpoint, then fall back to probing the root path.
        if (probeEndpoint("/health", connectTimeoutMs = 1000, readTimeoutMs = 1000, require200 = true)) {
            return true
        }

        return probeEndpoint("/", connectTimeoutMs = 1000, readTimeoutMs = 1000, require200 = false)
    }

    /**
     * With require200 set, only 200 counts; otherwise any status from 200 to 499 shows that the
     * server is answering. Example: a 404 from "/" passes and a 503 fails. Connection errors and
     * timeouts yield false.
     */
    private fun probeEndpoint(path: String, connectTimeoutMs: Int, readTimeoutMs: Int, require200: Boolean): Boolean = runCatching {
        val conn = URL("http://127.0.0.1:$SERVER_PORT$path").openConnection() as HttpURLConnection
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.requestMethod = "GET"
        val code = conn.responseCode
        conn.disconnect()
        if (require200) code == HttpURLConnection.HTTP_OK else code in HttpURLConnection.HTTP_OK..499
    }.getOrDefault(false)

    /**
     * Expects tightly packed 8-bit RGB, row by row, of exactly width*height*3 bytes; 512x512 needs
     * 786,432 bytes. Each pixel becomes opaque ARGB: r=0x12, g=0x34, b=0x56 gives 0xFF123456. The
     * PNG is written at quality 100 and the bitmap is recycled afterwards.
     */
    private fun saveRgbToPng(base64Rgb: String, width: Int, height: Int, outputFile: File) {
        val rgb = Base64.decode(base64Rgb, Base64.DEFAULT)
        val expectedSize = width * height * 3
        if (rgb.size != expectedSize) {
            throw IllegalStateException("RGB payload size ${rgb.size} does not match expected $expectedSize for ${width}x${height}.")
        }

        val pixels = IntArray(width * height)
        var index = 0
        for (i in pixels.indices) {
            // The mask undoes sign extension of Kotlin's signed Byte, so the byte 0xC8 stays 200
            // instead of becoming -56.
            val r = rgb[index++].toInt() and 0xFF
            val g = rgb[index++].toInt() and 0xFF
            val b = rgb[index++].toInt() and 0xFF
            pixels[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        outputFile.parentFile?.mkdirs()
        outputFile.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        bitmap.recycle()
    }

    companion object {
        private const val TAG = "LocalDreamEngine"
        /**
         * The same port is used in the command line and in every request URL, so the two always
         * agree.
         */
        private const val SERVER_PORT = 18081
        private const val RUNTIME_DIR = "runtime_libs"
        private const val EXECUTABLE_NAME = "libstable_diffusion_core.so"
    }
}
