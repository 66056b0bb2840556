/*
 * One peer's ID, optional version strings, and remote connection state.
 */
package com.sr.ghostnexus.ipfs

data class IpfsPeerInfo(
    val peerId: String,
    val agentVersion: String?,
    val protocolVersion: String?,
    val remoteConnected: Boolean,
    val remoteEndpoint: String?
)
