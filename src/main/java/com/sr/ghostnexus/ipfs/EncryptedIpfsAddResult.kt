/*
 * Immutable result of an encrypted IPFS add: content ID, encrypted size, remote-sync flag.
 */
package com.sr.ghostnexus.ipfs

data class EncryptedIpfsAddResult(
    val cid: String,
    val encryptedSizeBytes: Int,
    val remoteSynced: Boolean
)
