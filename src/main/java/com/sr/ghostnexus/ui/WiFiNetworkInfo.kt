package com.sr.ghostnexus.ui

/**
 * One access point from a Wi-Fi scan. colorIndex is its SSID group's position, which picks its
 * palette colour.
 */
data class WiFiNetworkInfo(
    val ssid: String,
    val bssid: String,
    val level: Int,
    val frequency: Int,
    val capabilities: String,
    val isConnected: Boolean,
    val colorIndex: Int = 0,
) {
    /** The signal as 0..100 %: -100 dBm or weaker is 0, -50 dBm or stronger is 100. */
    val signalPercentage: Int
        get() = ((level + 100) * 2).coerceIn(0, 100)

    /** A lock for a secured network, an open lock for an open one. */
    val securityIcon: String
        get() = if (Regex("WEP|WPA|SAE|EAP|OWE").containsMatchIn(capabilities)) "\uD83D\uDD12" else "\uD83D\uDD13"
}
