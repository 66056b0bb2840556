/*
 * Holds one scanned port's number, service name, open state and response time.
 */
package com.sr.ghostnexus.ui

data class PortScanResult(
    val port: Int,
    val service: String,
    val isOpen: Boolean,
    val responseTime: Long
)
