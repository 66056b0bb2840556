package com.sr.ghostnexus.battery

import android.os.BatteryManager

/**
 * Maps BatteryManager plug-source integers to an enum with display labels. Zero means on battery,
 * and unlisted values become Unknown.
 */
enum class BatteryPlug(val label: String) {
    Unplugged("On battery"),
    AC("AC"),
    USB("USB"),
    Wireless("Wireless"),
    Dock("Dock"),
    Unknown("Unknown");

    companion object {
        fun from(value: Int): BatteryPlug {
            return when (value) {
                // BatteryMonitor reads the plugged extra with a default of 0, so a missing extra
                // also maps here.
                0 -> Unplugged
                BatteryManager.BATTERY_PLUGGED_AC -> AC
                BatteryManager.BATTERY_PLUGGED_USB -> USB
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> Wireless
                BatteryManager.BATTERY_PLUGGED_DOCK -> Dock
                else -> Unknown
            }
        }
    }
}
