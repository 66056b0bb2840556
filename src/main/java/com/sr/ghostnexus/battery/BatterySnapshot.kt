/*
 * Holds one immutable battery reading along with derived figures: current and power,
 * time-remaining estimates, health history and trend, and usage counted from a session start. The
 * class only stores values and computes nothing itself.
 */
package com.sr.ghostnexus.battery

/**
 * Every field has a default, so a bare BatterySnapshot() is a valid empty state with numbers at
 * zero, enums at Unknown or Unplugged, technology "--" and optional figures null. lastUpdated
 * reads the clock at each construction, but copy() keeps the old value unless it is passed in.
 */
data class BatterySnapshot(
    val levelPercent: Int = 0,
    val status: BatteryChargeStatus = BatteryChargeStatus.Unknown,
    val health: BatteryHealth = BatteryHealth.Unknown,
    val temperatureC: Float = 0f,
    val voltageMv: Int = 0,
    val plugged: BatteryPlug = BatteryPlug.Unplugged,
    val technology: String = "--",
    val chargeCounterMah: Float? = null,
    val capacityEstimateMah: Int? = null,
    val currentInstantMa: Float? = null,
    val currentAverageMa: Float? = null,
    val powerInstantMw: Float? = null,
    val powerAverageMw: Float? = null,
    val history: List<BatteryHistoryPoint> = emptyList(),
    val lastUpdated: Long = System.currentTimeMillis(),
    val designCapacityMah: Int? = null,
    val healthPercent: Float? = null,
    val timeRemainingActiveHours: Float? = null,
    val timeRemainingStandbyHours: Float? = null,
    val timeRemainingMixedHours: Float? = null,
    val blendedTimeRemainingHours: Float? = null,
    val systemEstimateMs: Long? = null,
    val healthHistory: List<BatteryHealthEntry> = emptyList(),
    val healthRecentAverage: Float? = null,
    val healthTrendPerMonth: Float? = null,
    val ratePercentPerHour: Float? = null,
    val usedPercentSinceUnplug: Int? = null,
    val usedMahSinceUnplug: Float? = null,
    val timeOnBatteryMs: Long? = null,
    val sessionStartLevel: Int? = null,
    val sessionStartChargeMah: Float? = null,
    val sessionStartTimeMs: Long? = null
)
