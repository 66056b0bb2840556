/*
 * Pairs a model file with its GGUF details and compatibility report; name and size are read live
 * from the file.
 */
package com.sr.ghostnexus.ai

import java.io.File

data class AiModelMetadata(
    val file: File,
    val isGguf: Boolean,
    val ggufVersion: Int?,
    val quantization: String?,
    val paramsLabel: String?,
    val compatibility: ModelCompatibilityReport
) {
    val fileName: String get() = file.name
    val sizeBytes: Long get() = file.length()
}
