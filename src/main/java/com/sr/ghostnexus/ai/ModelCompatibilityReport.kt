/*
 * Carries whether a model can run, its issues, warnings and estimated RAM bytes.
 */
package com.sr.ghostnexus.ai

data class ModelCompatibilityReport(
    val canRun: Boolean,
    val issues: List<String>,
    val warnings: List<String>,
    val estimatedRamBytes: Long,
)
