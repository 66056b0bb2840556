/*
 * Maps BatteryManager status integers to an enum whose label is display text. Any unlisted value
 * becomes Unknown, including the -1 fallback that BatteryMonitor passes when the extra is missing.
 */
package com.sr.ghostnexus.battery

import android.os.BatteryManager

enum class BatteryChargeStatus(val label: String) {
    Charging("Charging"),
    Discharging("Discharging"),
    Full("Full"),
    NotCharging("Not charging"),
    Unknown("Unknown");

    companion object {
        fun from(value: Int): BatteryChargeStatus {
            return when (value) {
                BatteryManager.BATTERY_STATUS_CHARGING -> Charging
                BatteryManager.BATTERY_STATUS_DISCHARGING -> Discharging
                BatteryManager.BATTERY_STATUS_FULL -> Full
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> NotCharging
                else -> Unknown
            }
        }
    }
}
