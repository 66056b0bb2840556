/*
 * Maps BatteryManager health integers to an enum with display labels. UNSPECIFIED_FAILURE becomes
 * Failure. Any other unlisted value becomes Unknown, such as the -1 fallback BatteryMonitor uses
 * when the health extra is absent.
 */
package com.sr.ghostnexus.battery

import android.os.BatteryManager

enum class BatteryHealth(val label: String) {
    Good("Good"),
    Overheat("Overheat"),
    Dead("Dead"),
    OverVoltage("Over voltage"),
    Failure("Failure"),
    Cold("Cold"),
    Unknown("Unknown");

    companion object {
        fun from(value: Int): BatteryHealth {
            return when (value) {
                BatteryManager.BATTERY_HEALTH_GOOD -> Good
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> Overheat
                BatteryManager.BATTERY_HEALTH_DEAD -> Dead
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> OverVoltage
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> Failure
                BatteryManager.BATTERY_HEALTH_COLD -> Cold
                else -> Unknown
            }
        }
    }
}
