/*
 * Encrypts and decrypts byte payloads with AES-GCM and wraps each result in an envelope that
 * records its own layout. Local mode uses an Android Keystore key stored under a fixed alias and
 * created on first use. Shared mode derives a key from a trimmed passphrase with PBKDF2 and a
 * random salt per payload, so any holder of the passphrase can decrypt. decrypt checks the size
 * floor and the magic prefix, then dispatches on the version byte and, for version 2, on the mode
 * byte to a private decoder that slices out the salt, IV and ciphertext by their stored lengths.
 * Tag failures and format checks all surface as IllegalArgumentException.
 */
package com.sr.ghostnexus.ipfs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class EncryptedIpfsCrypto {
    // Envelope: magic | version | mode | ivLength | iv | ciphertext
    fun encryptLocal(plaintext: ByteArray): ByteArray {
        require(plaintext.isNotEmpty()) { "Cannot encrypt empty payload." }

        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext)

        // The 3 extra bytes hold the version, the mode and the IV length; the IV length takes one
        // byte so decrypt can slice the IV back out.
        return ByteArray(ENVELOPE_MAGIC.size + 3 + iv.size + ciphertext.size).also { payload ->
            System.arraycopy(ENVELOPE_MAGIC, 0, payload, 0, ENVELOPE_MAGIC.size)
            payload[ENVELOPE_MAGIC.size] = ENVELOPE_VERSION_V2
            payload[ENVELOPE_MAGIC.size + 1] = MODE_LOCAL_KEYSTORE
            payload[ENVELOPE_MAGIC.size + 2] = iv.size.toByte()
            System.arraycopy(iv, 0, payload, ENVELOPE_MAGIC.size + 3, iv.size)
            System.arraycopy(
                ciphertext,
                0,
                payload,
                ENVELOPE_MAGIC.size + 3 + iv.size,
                ciphertext.size
            )
        }
    }

    // Envelope: magic | version | mode | saltLength | ivLength | salt | iv | ciphertext
    fun encryptShared(plaintext: ByteArray, passphrase: String): ByteArray {
        require(plaintext.isNotEmpty()) { "Cannot encrypt empty payload." }
        val normalizedPassphrase = passphrase.trim()
        require(normalizedPassphrase.isNotBlank()) { "Shared secret is required." }

        // A fresh salt makes each payload's key differ even under the same passphrase; the salt is
        // stored in the envelope so the key can be re-derived.
        val salt = ByteArray(SHARED_SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val key = deriveSharedKey(normalizedPassphrase, salt)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext)

        // The 4 extra bytes hold the version, the mode, the salt length and the IV length. Example
        // with a 16-byte salt, a 12-byte IV and a 100-byte plaintext: 10 + 16 + 12 + 116 = 154
        // bytes.
        return ByteArray(ENVELOPE_MAGIC.size + 4 + salt.size + iv.size + ciphertext.size).also { payload ->
            System.arraycopy(ENVELOPE_MAGIC, 0, payload, 0, ENVELOPE_MAGIC.size)
            payload[ENVELOPE_MAGIC.size] = ENVELOPE_VERSION_V2
            payload[ENVELOPE_MAGIC.size + 1] = MODE_SHARED_SECRET
            payload[ENVELOPE_MAGIC.size + 2] = salt.size.toByte()
            payload[ENVELOPE_MAGIC.size + 3] = iv.size.toByte()
            System.arraycopy(salt, 0, payload, ENVELOPE_MAGIC.size + 4, salt.size)
            System.arraycopy(iv, 0, payload, ENVELOPE_MAGIC.size + 4 + salt.size, iv.size)
            System.arraycopy(
                ciphertext,
                0,
                payload,
                ENVELOPE_MAGIC.size + 4 + salt.size + iv.size,
                ciphertext.size
            )
        }
    }

    /**
     * sharedPassphrase is read only for version 2 shared-mode payloads; local payloads ignore it.
     */
    fun decrypt(encryptedPayload: ByteArray, sharedPassphrase: String? = null): ByteArray {
        // The floor is magic + 2 header bytes + 16 tag bytes, so 6 + 2 + 16 = 24 bytes; shared
        // mode checks a higher floor later.
        require(encryptedPayload.size >= ENVELOPE_MAGIC.size + 2 + MIN_GCM_PAYLOAD_BYTES) {
            "Encrypted payload is too small."
        }
        // The magic prefix is checked before any header byte is interpreted.
        validateEnvelopeMagic(encryptedPayload)

        val version = encryptedPayload[ENVELOPE_MAGIC.size].toInt()
        return when (version) {
            // Version 1 envelopes have no mode byte and are always decrypted with the local
            // keystore key.
            ENVELOPE_VERSION_V1.toInt() -> decryptLegacyLocalV1(encryptedPayload)
            ENVELOPE_VERSION_V2.toInt() -> {
                val mode = encryptedPayload[ENVELOPE_MAGIC.size + 1].toInt()
                when (mode) {
                    MODE_LOCAL_KEYSTORE.toInt() -> decryptLocalV2(encryptedPayload)
                    MODE_SHARED_SECRET.toInt() -> decryptSharedV2(encryptedPayload, sharedPassphrase)
                    else -> throw IllegalArgumentException(
                        "Unsupported encrypted payload mode: $mode"
                    )
                }
            }
            else -> throw IllegalArgumentException(
                "Unsupported encrypted payload version: $version"
            )
        }
    }

    /**
     * Version 1 layout: magic | version | ivLength | iv | ciphertext. Masking with 0xFF reads the
     * length as 0..255, so a stored byte of -128 means 128.
     */
    private fun decryptLegacyLocalV1(payload: ByteArray): ByteArray {
        val ivLength = payload[ENVELOPE_MAGIC.size + 1].toInt() and 0xFF
        val ivStart = ENVELOPE_MAGIC.size + 2
        val ivEnd = ivStart + ivLength
        // The IV must be non-empty, and at least one byte must follow it.
        require(ivLength > 0 && payload.size > ivEnd) { "Encrypted payload is malformed." }

        val iv = payload.copyOfRange(ivStart, ivEnd)
        val ciphertext = payload.copyOfRange(ivEnd, payload.size)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // Uses the same keystore alias as local version 2. If the key is missing, a new one is
        // created here and the tag check below fails.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))

        return try {
            cipher.doFinal(ciphertext)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Encrypted payload cannot be decrypted on this device key.")
        }
    }

    /**
     * Same as version 1, except that the mode byte shifts the IV length and the IV start one byte
     * later.
     */
    private fun decryptLocalV2(payload: ByteArray): ByteArray {
        val ivLength = payload[ENVELOPE_MAGIC.size + 2].toInt() and 0xFF
        val ivStart = ENVELOPE_MAGIC.size + 3
        val ivEnd = ivStart + ivLength
        require(ivLength > 0 && payload.size > ivEnd) { "Encrypted payload is malformed." }

        val iv = payload.copyOfRange(ivStart, ivEnd)
        val ciphertext = payload.copyOfRange(ivEnd, payload.size)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))

        return try {
            cipher.doFinal(ciphertext)
        } catch (_: AEADBadTagException) {
            throw IllegalArgumentException("Encrypted payload cannot be decrypted on this device key.")
        }
    }

    private fun decryptSharedV2(payload: ByteArray, sharedPassphrase: String?): ByteArray {
        // Null and blank passphrases are both rejected before the costly key derivation runs.
        val normalizedPassphrase = sharedPassphrase?.trim().orEmpty()
        require(normalizedPassphrase.isNotBlank()) {
            "CID uses shared mode. Set shared secret on this device first."
        }

        // The shared header is two bytes longer than the floor used in decrypt, so this floor is 6
        // + 4 + 16 = 26 bytes.
        require(payload.size >= ENVELOPE_MAGIC.size + 4 + MIN_GCM_PAYLOAD_BYTES) {
            "Encrypted payload is malformed."
        }
        val saltLength = payload[ENVELOPE_MAGIC.size + 2].toInt() and 0xFF
        val ivLength = payload[ENVELOPE_MAGIC.size + 3].toInt() and 0xFF
        val saltStart = ENVELOPE_MAGIC.size + 4
        val saltEnd = saltStart + saltLength
        val ivStart = saltEnd
        val ivEnd = ivStart + ivLength
        // The salt and the IV must both be non-empty, and at least one ciphertext byte must
        // remain. Each length is at most 255, so ivEnd is at most 520.
        require(saltLength > 0 && ivLength > 0 && payload.size > ivEnd) {
            "Encrypted payload is malformed."
        }

        val salt = payload.copyOfRange(saltStart, saltEnd)
        val iv = payload.copyOfRange(ivStart, ivEnd)
        val ciphertext = payload.copyOfRange(ivEnd, payload.size)
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // Re-deriving with the stored salt and the same trimmed passphrase reproduces the
        // encryption key.
        val key = deriveSharedKey(normalizedPassphrase, salt)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))

        return try {
            cipher.doFinal(ciphertext)
        } catch (_: AEADBadTagException) {
            // A wrong passphrase shows up only here, as a GCM tag failure.
            throw IllegalArgumentException("Shared secret does not match this CID payload.")
        }
    }

    /**
     * Runs PBKDF2-HMAC-SHA256 for 180,000 iterations and wraps the 256-bit output as an AES key.
     * Each shared encrypt or decrypt pays this cost once.
     */
    private fun deriveSharedKey(passphrase: String, salt: ByteArray): SecretKey {
        val passwordChars = passphrase.toCharArray()
        val spec = PBEKeySpec(passwordChars, salt, SHARED_KDF_ITERATIONS, SHARED_KEY_BITS)
        return try {
            val key = SecretKeyFactory.getInstance(SHARED_KDF_ALGO).generateSecret(spec).encoded
            SecretKeySpec(key, "AES")
        } finally {
            // The finally block clears the spec's password copy even when derivation throws.
            spec.clearPassword()
        }
    }

    private fun validateEnvelopeMagic(payload: ByteArray) {
        // The indices are in range because decrypt already checked the size floor.
        ENVELOPE_MAGIC.indices.forEach { index ->
            if (payload[index] != ENVELOPE_MAGIC[index]) {
                throw IllegalArgumentException(
                    "CID payload is not encrypted by this app (invalid envelope)."
                )
            }
        }
    }

    /**
     * Returns the existing key under the alias. Otherwise it generates a 256-bit AES-GCM key with
     * no padding, limited to encrypt and decrypt. Replacing this key makes every earlier local
     * payload undecryptable.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )

        // Randomized encryption means the keystore picks the IV on encryption; decryption passes
        // the stored IV explicitly.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * The alias, magic, version and mode bytes and the KDF parameters are not negotiated, so
     * changing any of them stops existing payloads from decrypting.
     */
    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "encrypted_ipfs_content_key_v1"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val ENVELOPE_VERSION_V1: Byte = 1
        private const val ENVELOPE_VERSION_V2: Byte = 2
        private const val MODE_LOCAL_KEYSTORE: Byte = 1
        private const val MODE_SHARED_SECRET: Byte = 2
        private const val SHARED_SALT_BYTES = 16
        /**
         * The iteration count and the algorithm are not recorded in the envelope, so changing
         * either silently changes every shared key.
         */
        private const val SHARED_KDF_ITERATIONS = 180_000
        private const val SHARED_KEY_BITS = 256
        private const val SHARED_KDF_ALGO = "PBKDF2WithHmacSHA256"
        /**
         * The 16-byte floor equals the 128-bit GCM tag, the shortest output GCM can produce.
         */
        private const val MIN_GCM_PAYLOAD_BYTES = 16
        private val ENVELOPE_MAGIC = byteArrayOf(0x47, 0x4E, 0x49, 0x50, 0x46, 0x53) // GNIPFS
    }
}
