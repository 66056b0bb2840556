/*
 * Immutable value for one host: address, name, reachability and response time.
 */
package com.sr.ghostnexus.ui

data class NetworkDevice(
    val ip: String,
    val hostname: String,
    val isReachable: Boolean,
    val responseTime: Long
)
