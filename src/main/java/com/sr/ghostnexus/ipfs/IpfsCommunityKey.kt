/*
 * Holds one community key: its identifier, its secret and an optional creation time.
 */
package com.sr.ghostnexus.ipfs

data class IpfsCommunityKey(
    val id: String,
    val secret: String,
    val createdAt: Long?
)
