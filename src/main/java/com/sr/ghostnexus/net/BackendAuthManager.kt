/*
 * Gets a usable backend access token for this device and renews it when needed, working through
 * BackendAuthStore, which holds the tokens. Each public entry point runs the same order of steps:
 * try the stored refresh token first, and if that fails, fall back to bootstrapping a new token
 * from the device id alone. Every request goes through executeAndStoreTokens, which stores the
 * result only when the backend returns a token. The public methods are synchronized on the
 * instance, so only one renewal runs at a time.
 */
package com.sr.ghostnexus.net

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Request URLs are baseUrl followed directly by a path that begins with '/'.
 */
class BackendAuthManager(
    context: Context,
    private val baseUrl: String = "https://auth.backend.example".trimEnd('/'),
    private val client: OkHttpClient = defaultClient()
) {
    private val appContext = context.applicationContext
    private val authStore = BackendAuthStore(appContext)
    /**
     * Read once at construction and sent in every bootstrap and refresh body.
     */
    private val deviceId = DeviceId.getOrCreate(appContext)

    /**
     * Returns true at once when the store gives back a non-blank access token. The store returns
     * null from 30 seconds before the stored expiry, so a token that is about to lapse is renewed
     * early.
     */
    @Synchronized
    fun ensureToken(appVersion: String): Boolean {
        if (!authStore.getAccessTokenOrNull().isNullOrBlank()) return true
        if (refreshToken(appVersion)) return true
        return bootstrapToken(appVersion)
    }

    /**
     * Unlike ensureToken, this treats a token with no stored expiry (0) as valid forever, and so
     * never renews it.
     */
    @Synchronized
    fun refreshIfNeeded(appVersion: String): Boolean {
        if (!authStore.isAccessTokenExpired()) return true
        if (refreshToken(appVersion)) return true
        return bootstrapToken(appVersion)
    }

    @Synchronized
    fun recoverFromUnauthorized(appVersion: String): Boolean {
        // Only the access token is dropped, so refreshToken can still use the kept refresh token.
        // The stale bearer header also stays off the refresh request.
        authStore.clearAccessTokenOnly()
        if (refreshToken(appVersion)) return true
        return bootstrapToken(appVersion)
    }

    private fun bootstrapToken(appVersion: String): Boolean {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl$BOOTSTRAP_PATH")
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return executeAndStoreTokens(request)
    }

    private fun refreshToken(appVersion: String): Boolean {
        // With no stored refresh token this returns false, and each caller then falls through to
        // bootstrapToken.
        val refreshToken = authStore.getRefreshTokenOrNull() ?: return false
        val body = JSONObject()
            .put("refresh_token", refreshToken)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
            .toString()
        val request = Request.Builder()
            .url("$baseUrl$REFRESH_PATH")
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { authStore.applyAppAuthHeaders(this, includeAccept = false) }
            .build()
        return executeAndStoreTokens(request)
    }

    /**
     * Returns true only for an HTTP 2xx response whose body the store accepted as containing a
     * token. Any exception, such as a timeout or connection failure, becomes false.
     */
    private fun executeAndStoreTokens(request: Request): Boolean {
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                // A missing body becomes an empty string, which the store rejects.
                val payload = response.body?.string().orEmpty()
                authStore.maybeCaptureFromBackendPayload(payload)
            }
        }.getOrDefault(false)
    }

    companion object {
        private const val BOOTSTRAP_PATH = "/v1/auth/bootstrap"
        private const val REFRESH_PATH = "/v1/auth/refresh"

        private fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
