package com.sr.ghostnexus.battery

private const val MAX_HISTORY_POINTS = 240

private const val MAX_SAMPLE_BUFFER = 300

/**
 * 45,000 ms, which is 45 seconds.
 */
private const val STALE_CURRENT_MS = 45000L

/**
 * 2 * 60 * 1000 = 120,000 ms, which is two minutes.
 */
private const val MAX_CHARGE_SESSION_GAP_MS = 2 * 60 * 1000L

/**
 * Both current limits are 8000 mA but are separate constants, so each must be changed on its own.
 */
private const val MAX_CURRENT_ABS_MA = 8000f

private const val MAX_CURRENT_MA_ASSUMPTION = 8000f

private const val MIN_HEALTH_SESSION_PCT = 15

private const val MIN_HEALTH_SESSION_MAH = 150

/**
 * With the maximum below, this bounds accepted capacities to 500..30,000 mAh.
 */
private const val MIN_HEALTH_CAPACITY_MAH = 500

private const val MAX_HEALTH_CAPACITY_MAH = 30000

/**
 * These names are persisted. Renaming one orphans any values already stored under it.
 */
private const val PREFS_NAME = "battery_monitor"

private const val PREF_KEY_SESSION_LEVEL = "session_level"

private const val PREF_KEY_SESSION_CHARGE = "session_charge"

private const val PREF_KEY_SESSION_TIME = "session_time"

private const val PREF_KEY_USED_MAH = "session_used_mah"

private const val PREF_KEY_USED_PCT = "session_used_pct"

private const val PREF_KEY_DESIGN_CAPACITY = "design_capacity"

/**
 * PowerProfile is not public SDK API, so it is named as a string for lookup at runtime.
 */
private const val POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile"

private const val POWER_PROFILE_METHOD = "getBatteryCapacity"

private const val SMOOTHING_WINDOW = 2

private const val MIN_HEALTH_SESSIONS_FOR_ESTIMATE = 5

/**
 * 2,500 ms, which is 2.5 seconds.
 */
private const val MIN_CHARGE_SAMPLE_MS = 2500L

private val DESIGN_CAPACITY_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_full_design",
    "/sys/class/power_supply/max170xx_battery/charge_full_design",
    "/sys/class/power_supply/bms/charge_full_design",
)

private val CURRENT_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/current_now", "/sys/class/power_supply/max170xx_battery/current_now",
    "/sys/class/power_supply/bms/current_now",
)

private val CURRENT_AVG_PATHS = listOf(
    "/sys/class/power_supply/battery/current_avg", "/sys/class/power_supply/max170xx_battery/current_avg",
    "/sys/class/power_supply/bms/current_avg",
)

private val VOLTAGE_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/voltage_now", "/sys/class/power_supply/max170xx_battery/voltage_now",
    "/sys/class/power_supply/bms/voltage_now",
)

private val CHARGE_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_now",
    "/sys/class/power_supply/battery/charge_counter",
    "/sys/class/power_supply/max170xx_battery/charge_now",
    "/sys/class/power_supply/bms/charge_now",
)

private val CHARGE_FULL_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_full", "/sys/class/power_supply/max170xx_battery/charge_full",
    "/sys/class/power_supply/bms/charge_full",
)

private val OS_ESTIMATE_URIS = listOf(
    "content://com.android.settings.battery_estimates/battery_estimates",
    "content://com.android.settings.battery/battery_estimates",
    "content://com.android.settings.fuelgauge/battery_estimates",
)
