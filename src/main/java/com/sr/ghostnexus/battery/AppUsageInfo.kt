/*
 * Bundles one app's label, package, foreground milliseconds and optional icon.
 */
package com.sr.ghostnexus.battery

import androidx.compose.ui.graphics.painter.Painter

private data class AppUsageInfo(
    val label: String,
    val packageName: String,
    val foregroundMs: Long,
    val icon: Painter?,
)
