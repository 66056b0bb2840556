/*
 * Packs a CID and a per-upload key into a share token and back, and wraps tokens in custom-scheme
 * or HTTPS links. A token is unpadded URL-safe Base64 of a JSON object holding a version number,
 * the CID and the key. parseToken rejects any other version. parseFromInput accepts a bare token,
 * a URI carrying the token in its t parameter, or a URI carrying separate cid and key parameters.
 */
package com.sr.ghostnexus.ipfs

import android.net.Uri
import android.util.Base64
import java.security.SecureRandom
import org.json.JSONException
import org.json.JSONObject

object IpfsPrivateShareCodec {
    private const val PRIVATE_LINK_SCHEME_BASE = "ghostnexus://ipfs/open"
    private const val PRIVATE_LINK_HTTPS_BASE = "https://links.nodehost.example"
    private const val QUERY_TOKEN = "t"

    private const val QUERY_CID = "cid"
    private const val QUERY_KEY = "key"
    private const val KEY_SIZE_BYTES = 32

    /**
     * Returns 32 SecureRandom bytes as unpadded URL-safe Base64, which is 43 characters.
     */
    fun generatePerUploadKey(): String {
        val keyBytes = ByteArray(KEY_SIZE_BYTES)
        SecureRandom().nextBytes(keyBytes)
        return encodeUrlSafe(keyBytes)
    }

    /**
     * Both fields are trimmed before the blank checks, so a whitespace-only CID or key throws
     * IllegalArgumentException.
     */
    fun buildToken(payload: IpfsPrivateSharePayload): String {
        val cid = payload.cid.trim()
        val key = payload.key.trim()
        require(cid.isNotBlank()) { "CID is required." }
        require(key.isNotBlank()) { "Key is required." }

        val json = JSONObject()
            .put("v", TOKEN_VERSION)
            .put("cid", cid)
            .put("key", key)
            .toString()
        val bytes = json.toByteArray(Charsets.UTF_8)
        return encodeUrlSafe(bytes)
    }

    /**
     * Reverses buildToken by decoding the Base64, then parsing the JSON. A missing v reads as 0
     * and fails the version check. Invalid Base64 throws IllegalArgumentException, and malformed
     * JSON throws JSONException.
     */
    @Throws(JSONException::class)
    fun parseToken(token: String): IpfsPrivateSharePayload {
        val normalized = token.trim()
        require(normalized.isNotBlank()) { "Token is empty." }
        val bytes = decodeUrlSafe(normalized)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val version = json.optInt("v", 0)
        require(version == TOKEN_VERSION) { "Unsupported token version: $version" }
        val cid = json.optString("cid").trim()
        val key = json.optString("key").trim()
        require(cid.isNotBlank()) { "Token is missing CID." }
        require(key.isNotBlank()) { "Token is missing key." }
        return IpfsPrivateSharePayload(cid = cid, key = key)
    }

    /**
     * Always yields the HTTPS form. buildAppLink gives the custom-scheme form of the same token.
     */
    fun buildLink(payload: IpfsPrivateSharePayload): String {
        return buildHttpsFallbackLink(payload)
    }

    fun buildAppLink(payload: IpfsPrivateSharePayload): String {
        val token = buildToken(payload)
        // The token goes into query parameter t, and Uri.Builder percent-encodes it if needed.
        return Uri.parse(PRIVATE_LINK_SCHEME_BASE)
            .buildUpon()
            .appendQueryParameter(QUERY_TOKEN, token)
            .build()
            .toString()
    }

    fun buildHttpsFallbackLink(payload: IpfsPrivateSharePayload): String {
        val token = buildToken(payload)
        return Uri.parse(PRIVATE_LINK_HTTPS_BASE)
            .buildUpon()
            .appendQueryParameter(QUERY_TOKEN, token)
            .build()
            .toString()
    }

    @Throws(JSONException::class)
    fun parseFromInput(input: String): IpfsPrivateSharePayload {
        val value = input.trim()
        require(value.isNotBlank()) { "Link or token is required." }

        val uri = runCatching { Uri.parse(value) }.getOrNull()
        // A bare token contains no ':', so its scheme is null and it falls through to parseToken.
        if (uri != null && !uri.scheme.isNullOrBlank()) {
            val token = uri.getQueryParameter(QUERY_TOKEN)?.trim().orEmpty()
            if (token.isNotBlank()) {
                return parseToken(token)
            }

            val cid = uri.getQueryParameter(QUERY_CID)?.trim().orEmpty()
            val key = uri.getQueryParameter(QUERY_KEY)?.trim().orEmpty()
            require(cid.isNotBlank() && key.isNotBlank()) {
                "Link is missing token or cid/key parameters."
            }
            return IpfsPrivateSharePayload(cid = cid, key = key)
        }

        return parseToken(value)
    }

    private fun encodeUrlSafe(bytes: ByteArray): String {
        // The flags select the URL-safe alphabet with no '=' padding and no line breaks, so the
        // token is a single line.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun decodeUrlSafe(value: String): ByteArray {
        return Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Written by buildToken and the only version parseToken accepts.
     */
    private const val TOKEN_VERSION = 1
}
