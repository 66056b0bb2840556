package com.sr.ghostnexus.ui

/**
 * The access points that share one SSID, strongest first; expanded shows them under the header.
 */
data class WiFiNetworkGroup(
    val ssid: String,
    val networks: List<WiFiNetworkInfo>,
    var expanded: Boolean = false,
)
