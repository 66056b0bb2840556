/*
 * Snapshot of community keys together with the time they were fetched, in milliseconds.
 */
package com.sr.ghostnexus.ipfs

data class IpfsCommunityKeyRing(
    val keys: List<IpfsCommunityKey>,
    val fetchedAtMs: Long
)
