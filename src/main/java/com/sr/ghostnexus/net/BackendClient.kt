package com.sr.ghostnexus.net

import android.content.Context
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The backend's presence and config calls. Each runs off the caller's thread and answers through
 * its callback, on that background thread.
 */
class BackendClient(
    context: Context,
    private val baseUrl: String = "https://backend.example".trimEnd('/'),
    private val client: OkHttpClient = defaultClient(),
) {
    private val appContext = context.applicationContext
    private val authStore = BackendAuthStore(appContext)
    private val authManager = BackendAuthManager(appContext)
    private val deviceId = DeviceId.getOrCreate(appContext)

    fun pingPresence(appVersion: String, callback: (Boolean) -> Unit) {
        executor.execute {
            val body = JSONObject().put("device_id", deviceId).put("app_version", appVersion).toString()
            val ok = runCatching {
                execute(appVersion) {
                    Request.Builder().url("$baseUrl$PRESENCE_PATH")
                        .post(body.toRequestBody("application/json".toMediaType()))
                }
            }.isSuccess
            callback(ok)
        }
    }

    fun fetchConfig(callback: (String?) -> Unit) {
        executor.execute {
            callback(runCatching { execute(APP_VERSION) { Request.Builder().url("$baseUrl$CONFIG_PATH").get() } }.getOrNull())
        }
    }

    private fun execute(appVersion: String, requestFactory: () -> Request.Builder): String {
        authManager.ensureToken(appVersion)
        var allowRetry = true
        while (true) {
            val request = requestFactory()
                .header("X-Device-Id", deviceId)
                .apply { authStore.applyAppAuthHeaders(this) }
                .build()
            client.newCall(request).execute().use { response ->
                // One recovery from a 401, then the request is rebuilt with the new token.
                if (response.code == 401 && allowRetry && authManager.recoverFromUnauthorized(appVersion)) {
                    allowRetry = false
                    return@use
                }
                if (!response.isSuccessful) throw IOException("Backend request failed (${response.code})")
                return response.body?.string().orEmpty()
            }
        }
    }

    companion object {
        const val PRESENCE_PATH = "/v1/presence"
        const val CONFIG_PATH = "/v1/config"
        private const val APP_VERSION = "1.3.5"
        private val executor = Executors.newCachedThreadPool()

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
