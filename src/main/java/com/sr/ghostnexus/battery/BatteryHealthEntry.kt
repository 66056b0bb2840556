/*
 * Records one finished charge session's capacity estimate, with optional health and session
 * details.
 */
package com.sr.ghostnexus.battery

data class BatteryHealthEntry(
    val timestamp: Long,
    val capacityMah: Int,
    val healthPercent: Float?,
    val chargedPercent: Float? = null,
    val chargedMah: Float? = null,
    val sessionDurationMs: Long? = null,
)
