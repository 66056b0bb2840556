/*
 * Reports an import's success and message, with model metadata left null by default.
 */
package com.sr.ghostnexus.ai

data class ModelImportResult(
    val success: Boolean,
    val message: String,
    val model: AiModelMetadata? = null,
)
