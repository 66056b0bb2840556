package com.sr.ghostnexus.model

/**
 * One section of the device info screen: its title and its "Label: value" lines.
 */
data class DeviceInfoItem(val category: String, val items: List<String>)
