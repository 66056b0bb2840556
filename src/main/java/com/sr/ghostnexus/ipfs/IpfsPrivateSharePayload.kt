package com.sr.ghostnexus.ipfs

/**
 * What a private share link carries: the block's CID and the per-upload key that decrypts it.
 */
data class IpfsPrivateSharePayload(
    val cid: String,
    val key: String
)
