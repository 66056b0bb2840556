/*
 * Holds one battery reading with a timestamp; the charge counter and both current readings may be
 * null.
 */
package com.sr.ghostnexus.battery

data class BatterySample(
    val timestamp: Long,
    val chargeCounterUah: Long?,
    val currentNowMa: Int?,
    val currentAvgMa: Int?,
    val levelPercent: Int,
    val isScreenOn: Boolean,
    val isCharging: Boolean
)
