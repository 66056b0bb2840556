/*
 * Binds Kotlin to a native library, exposing context creation, generation, multimodal setup,
 * stopping and release as external functions on one singleton.
 */
package com.sr.ghostnexus.ai

object NativeLlamaBridge {
    /**
     * Runs once, on first access to the object, so the library is loaded before any external
     * function is called.
     */
    init {
        System.loadLibrary("ghostllama_jni")
    }

    /**
     * Returns a Long handle that every other function here takes as its first argument.
     */
    external fun nativeCreateContext(
        modelPath: String,
        contextLength: Int,
        batchSize: Int,
        threadCount: Int,
        gpuLayers: Int,
        useMmap: Boolean,
        useMlock: Boolean,
    ): Long

    external fun nativeGenerate(
        handle: Long,
        prompt: String,
        mediaPaths: Array<String>,
        nPredict: Int,
        temperature: Float,
        topK: Int,
        topP: Float,
        stopWords: Array<String>,
    ): String

    external fun nativeInitMultimodal(handle: Long, mmprojPath: String, useGpu: Boolean, imageMinTokens: Int, imageMaxTokens: Int): Boolean

    external fun nativeIsMultimodalEnabled(handle: Long): Boolean

    external fun nativeReleaseContext(handle: Long)

    external fun nativeStopCompletion(handle: Long)

    external fun nativeSupportsVision(handle: Long): Boolean
}
