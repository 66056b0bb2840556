/*
 * Keeps the backend access token, refresh token and expiry in private SharedPreferences, and
 * builds request headers from them. Expiry is stored as epoch milliseconds, with 0 meaning no
 * known expiry. Validity checks treat a token as expired 30 seconds early. Writes use apply(), so
 * they are asynchronous, but later reads through the same SharedPreferences see the new values.
 */
package com.sr.ghostnexus.net

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Request
import org.json.JSONObject

class BackendAuthStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when the token is blank, or when within the skew of its expiry. For example, if
     * the expiry is 100_000 ms, the token is null from 70_000 ms on. An expiry of 0 never expires.
     */
    fun getAccessTokenOrNull(): String? {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty().trim()
        if (token.isBlank()) return null
        val expiresAtMs = prefs.getLong(KEY_EXPIRES_AT_MS, 0L)
        if (expiresAtMs > 0L && System.currentTimeMillis() >= (expiresAtMs - TOKEN_EXPIRY_SKEW_MS)) {
            return null
        }
        return token
    }

    fun getRefreshTokenOrNull(): String? {
        val token = prefs.getString(KEY_REFRESH_TOKEN, null)?.trim().orEmpty()
        return token.ifBlank { null }
    }

    /**
     * A blank token counts as expired, and a token with no stored expiry counts as not expired.
     */
    fun isAccessTokenExpired(): Boolean {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty().trim()
        if (token.isBlank()) return true
        val expiresAtMs = prefs.getLong(KEY_EXPIRES_AT_MS, 0L)
        if (expiresAtMs <= 0L) return false
        return System.currentTimeMillis() >= (expiresAtMs - TOKEN_EXPIRY_SKEW_MS)
    }

    /**
     * A blank token wipes everything, including the refresh token. A null expiry is stored as 0.
     */
    fun setAccessToken(token: String, expiresAtMs: Long? = null, refreshToken: String? = null) {
        val clean = token.trim()
        if (clean.isBlank()) {
            clear()
            return
        }
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, clean)
            .putLong(KEY_EXPIRES_AT_MS, expiresAtMs ?: 0L)
            .apply {
                val cleanRefresh = refreshToken?.trim().orEmpty()
                if (cleanRefresh.isNotBlank()) putString(KEY_REFRESH_TOKEN, cleanRefresh)
            }
            .apply()
    }

    /**
     * Keeps the refresh token so a refresh can still be tried.
     */
    fun clearAccessTokenOnly() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_EXPIRES_AT_MS)
            .apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_EXPIRES_AT_MS)
            .remove(KEY_REFRESH_TOKEN)
            .apply()
    }

    fun applyAppAuthHeaders(
        builder: Request.Builder,
        includeAccept: Boolean = true
    ): Request.Builder {
        val token = getAccessTokenOrNull()
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        if (includeAccept) {
            builder.header("Accept", "application/json")
        }
        return builder
    }

    /**
     * Returns true only when a non-blank token was found and stored. It accepts "access_token" or
     * "token", and "refresh_token" or "refresh". Non-object or malformed JSON returns false.
     */
    fun maybeCaptureFromBackendPayload(rawPayload: String): Boolean {
        val payload = rawPayload.trim()
        if (!payload.startsWith("{")) return false
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return false
        val token = json.optString("access_token").ifBlank { json.optString("token") }.trim()
        if (token.isBlank()) return false
        val expiresAtMs = extractExpiryMs(json)
        val refreshToken = json.optString("refresh_token").ifBlank { json.optString("refresh") }.trim()
        setAccessToken(token, expiresAtMs = expiresAtMs, refreshToken = refreshToken.ifBlank { null })
        return true
    }

    /**
     * Checks expires_at_ms, then expires_at, then expires_in, using the first positive value. For
     * example, expires_at 1_000_000 is read as seconds and becomes 1_000_000_000 ms. expires_in
     * 3600 becomes now + 3_600_000 ms.
     */
    private fun extractExpiryMs(obj: JSONObject): Long? {
        val direct = obj.optLong("expires_at_ms", 0L)
        if (direct > 0L) return direct
        val unix = obj.optLong("expires_at", 0L)
        if (unix > 0L) {
            // Small values are taken as seconds, larger ones as milliseconds
            return if (unix < 10_000_000_000L) unix * 1000L else unix
        }
        val expiresInSec = obj.optLong("expires_in", 0L)
        if (expiresInSec > 0L) {
            return System.currentTimeMillis() + (expiresInSec * 1000L)
        }
        return null
    }

    companion object {
        private const val PREFS_NAME = "backend_auth_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT_MS = "expires_at_ms"
        /**
         * Safety margin subtracted from the expiry in both validity checks.
         */
        private const val TOKEN_EXPIRY_SKEW_MS = 30_000L
    }
}
