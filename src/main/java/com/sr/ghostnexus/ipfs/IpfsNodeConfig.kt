/*
 * Snapshot of node settings, as assembled by IpfsNodePrefs.getConfig from stored preferences.
 */
package com.sr.ghostnexus.ipfs

data class IpfsNodeConfig(
    val enabled: Boolean,
    val apiEndpoint: String,
    val gatewayBase: String,
    val crossDeviceModeEnabled: Boolean
)
