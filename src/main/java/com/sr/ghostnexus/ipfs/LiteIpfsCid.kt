package com.sr.ghostnexus.ipfs

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Content ids as an IPFS node makes them, for the node's offline mode.
 */
object LiteIpfsCid {
    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"
    private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /**
     * The CIDv1 of a raw block hashed with sha2-256, in multibase base32 ("b..."): the id that
     * block/put with format=raw and mhtype=sha2-256 returns.
     */
    fun rawBlockCidV1(bytes: ByteArray): String {
        val cid = byteArrayOf(0x01, 0x55) + sha256Multihash(bytes)
        return "b" + base32(cid)
    }

    /** A peer id derived from the node's identity seed: the base58 sha2-256 multihash ("Qm..."). */
    fun derivePeerId(seed: ByteArray): String = base58(sha256Multihash(seed))

    private fun sha256Multihash(bytes: ByteArray): ByteArray =
        byteArrayOf(0x12, 0x20) + MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun base32(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(BASE32[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    private fun base58(bytes: ByteArray): String {
        var value = BigInteger(1, bytes)
        val out = StringBuilder()
        val radix = BigInteger.valueOf(58)
        while (value.signum() > 0) {
            val (quotient, remainder) = value.divideAndRemainder(radix)
            out.append(BASE58[remainder.toInt()])
            value = quotient
        }
        bytes.takeWhile { it.toInt() == 0 }.forEach { _ -> out.append('1') }
        return out.reverse().toString()
    }
}
