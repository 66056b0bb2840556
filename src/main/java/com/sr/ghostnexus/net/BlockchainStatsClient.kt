package com.sr.ghostnexus.net

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the chain statistics JSON from the backend, off the main thread; the callback gets the
 * body, or null on any failure.
 */
class BlockchainStatsClient(
    private val url: String = "https://backend.example$STATS_PATH",
    private val client: OkHttpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build(),
) {
    fun fetch(callback: (String?) -> Unit) {
        executor.execute {
            val body = runCatching {
                client.newCall(Request.Builder().url(url).header("Accept", "application/json").build())
                    .execute().use { response -> if (response.isSuccessful) response.body?.string() else null }
            }.getOrNull()
            callback(body)
        }
    }

    companion object {
        const val STATS_PATH = "/v1/chain/stats"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
