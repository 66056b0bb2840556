/*
 * One library item keyed by CID, with optional metadata and a shared flag.
 */
package com.sr.ghostnexus.ipfs

data class IpfsLibraryEntry(
    val cid: String,
    val title: String?,
    val createdAt: String?,
    val sizeBytes: Long?,
    val mime: String?,
    val shared: Boolean
)
