/*
 * One timestamped sample of level, with optional current, voltage and power.
 */
package com.sr.ghostnexus.battery

data class BatteryHistoryPoint(
    val timestamp: Long,
    val levelPercent: Int,
    val currentMa: Float?,
    val voltageMv: Int? = null,
    val powerMw: Float? = null,
)
