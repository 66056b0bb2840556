/*
 * Bundles one app's label, package, foreground time, icon, and optional estimated mAh and percent.
 */
package com.sr.ghostnexus.battery

import androidx.compose.ui.graphics.painter.Painter

private data class AppUsageDisplay(
    val label: String,
    val packageName: String,
    val foregroundMs: Long,
    val estMah: Float?,
    val estPercent: Float?,
    val icon: Painter?,
)
