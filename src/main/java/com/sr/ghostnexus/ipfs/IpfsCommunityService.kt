/*
 * Talks to a community backend over HTTP to fetch a shared keyring, publish and list library
 * entries by CID, and look up a suggested API endpoint. Each public call is a suspend function
 * that moves to the IO dispatcher and goes through doGet or doPost. Those build requests carrying
 * the stored app auth headers and hand them to executeWithAuthRetry, which retries once after a
 * 401 if the auth manager recovers. Responses are parsed leniently: a wrapped object with an ok
 * flag is tried first, then a bare JSON array, and entries without a secret or CID are dropped.
 * The keyring is cached in memory for five minutes.
 */
package com.sr.ghostnexus.ipfs

import android.content.Context
import com.sr.ghostnexus.net.BackendAuthManager
import com.sr.ghostnexus.net.BackendAuthStore
import com.sr.ghostnexus.net.DeviceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

class IpfsCommunityService(
    context: Context,
    private val client: OkHttpClient = defaultClient(),
    private val baseUrl: String = "https://backend.example".trimEnd('/'),
) {
    companion object {
        /**
         * The cache lifetime is 300,000 ms. A ring fetched at 1,000,000 is still served at
         * 1,300,000 but is refetched at 1,300,001.
         */
        private const val KEY_RING_CACHE_MS = 5 * 60_000L
        private const val DEFAULT_KEY_RING_LIMIT = 8
        private const val KEY_RING_PATH = "/v1/ipfs/community/keyring"
        private const val LIBRARY_PATH = "/v1/ipfs/community/library"
        private const val BOOTSTRAP_PATH = "/v1/ipfs/community/bootstrap"

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val appContext = context.applicationContext
    private val authStore = BackendAuthStore(appContext)
    private val authManager = BackendAuthManager(appContext)
    private val deviceId = DeviceId.getOrCreate(appContext)

    /**
     * This is marked volatile so that a ring written on one IO thread is visible to callers
     * running on another.
     */
    @Volatile
    private var cachedKeyRing: IpfsCommunityKeyRing? = null

    suspend fun getActiveKeyRing(forceRefresh: Boolean = false): IpfsCommunityKeyRing = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The field is read once into a local, so the freshness check and the returned value refer
        // to the same instance.
        val current = cachedKeyRing
        if (!forceRefresh && current != null && (now - current.fetchedAtMs) <= KEY_RING_CACHE_MS) {
            return@withContext current
        }

        val payload = doGet("$baseUrl$KEY_RING_PATH?limit=$DEFAULT_KEY_RING_LIMIT")
        val ring = parseKeyRing(payload, now)
        // An empty result is turned into an error and is not cached, so the next call contacts the
        // backend again.
        if (ring.keys.isEmpty()) {
            throw IOException("Community keyring returned zero keys.")
        }
        cachedKeyRing = ring
        ring
    }

    suspend fun publishLibraryEntry(
        cid: String,
        title: String?,
        sizeBytes: Long?,
        mime: String? = "application/octet-stream",
    ): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("cid", cid.trim())
            if (!title.isNullOrBlank()) put("title", title.trim())
            // A negative size is omitted rather than sent.
            if (sizeBytes != null && sizeBytes >= 0L) put("size", sizeBytes)
            if (!mime.isNullOrBlank()) put("mime", mime.trim())
            put("shared", true)
        }
        // This returns true only when the POST succeeds. An HTTP failure or a network error
        // propagates as an exception instead of returning false. Only this request carries the
        // X-Device-Id header.
        doPost("$baseUrl$LIBRARY_PATH", body.toString(), includeDeviceId = true)
        true
    }

    suspend fun fetchLibrary(limit: Int = 60): List<IpfsLibraryEntry> = withContext(Dispatchers.IO) {
        // The limit is clamped, so 0 becomes 1 and 500 becomes 200.
        val boundedLimit = limit.coerceIn(1, 200)
        val payload = doGet("$baseUrl$LIBRARY_PATH?limit=$boundedLimit")
        parseLibrary(payload)
    }

    suspend fun fetchSuggestedApiEndpoint(): String? = withContext(Dispatchers.IO) {
        // Unlike the other calls, any request failure here yields null instead of throwing.
        val payload = runCatching { doGet("$baseUrl$BOOTSTRAP_PATH") }.getOrNull() ?: return@withContext null
        val raw = payload.trim()
        if (raw.isBlank()) return@withContext null
        runCatching {
            val root = JSONObject(raw)
            // A missing "ok" counts as true; only an explicit false suppresses the endpoint.
            if (!root.optBoolean("ok", true)) return@runCatching null
            // Three field names are tried in order, and the first non-blank one wins. optString
            // returns an empty string for a missing key, which lets ifBlank chain the fallbacks.
            val endpoint = root.optString("api_endpoint")
                .ifBlank { root.optString("ipfs_api_endpoint") }
                .ifBlank { root.optString("ipfs_api") }
                .trim()
            endpoint.ifBlank { null }
        }.getOrNull()
    }

    private fun doGet(url: String): String {
        return executeWithAuthRetry(allowRetry = true) {
            Request.Builder()
                .url(url)
                .get()
                .apply { authStore.applyAppAuthHeaders(this) }
                .build()
        }
    }

    private fun doPost(url: String, jsonBody: String, includeDeviceId: Boolean = false): String {
        return executeWithAuthRetry(allowRetry = true) {
            Request.Builder()
                .url(url)
                .header("Content-Type", "application/json")
                .apply {
                    if (includeDeviceId) header("X-Device-Id", deviceId)
                }
                .apply { authStore.applyAppAuthHeaders(this) }
                .post(jsonBody.toRequestBody("application/json".toMediaType()))
                .build()
        }
    }

    /**
     * The factory is invoked again on retry, so the auth headers are reapplied to a fresh Request
     * rather than reusing the first one.
     */
    private fun executeWithAuthRetry(allowRetry: Boolean, requestFactory: () -> Request): String {
        val request = requestFactory()
        client.newCall(request).execute().use { response ->
            if (response.code == 401 && allowRetry) {
                val recovered = authManager.recoverFromUnauthorized("1.3.5")
                if (recovered) {
                    // The recursive call passes allowRetry=false, which caps the work at one retry
                    // per call. If recovery fails, the 401 falls through and throws below.
                    return executeWithAuthRetry(allowRetry = false, requestFactory = requestFactory)
                }
            }

            if (!response.isSuccessful) {
                throw IOException("Community request failed (${response.code}): ${response.message}")
            }
            // A successful response with no body yields an empty string, which each parser treats
            // as empty or an error.
            return response.body?.string().orEmpty()
        }
    }

    private fun parseKeyRing(payload: String, fetchedAtMs: Long): IpfsCommunityKeyRing {
        val raw = payload.trim()
        if (raw.isBlank()) {
            throw IOException("Community keyring response was empty.")
        }

        val keysFromObject = mutableListOf<IpfsCommunityKey>()
        runCatching {
            val root = JSONObject(raw)
            if (!root.optBoolean("ok", true)) {
                throw IOException("Community keyring request returned ok=false.")
            }
            // "keyring" is preferred over "keys". If neither array is present, the result is
            // empty, and the bare-array fallback is tried next.
            val arr = root.optJSONArray("keyring") ?: root.optJSONArray("keys") ?: JSONArray()
            keysFromObject += parseKeysArray(arr)
        }

        // Fall back to a bare JSON array payload.
        if (keysFromObject.isEmpty()) {
            runCatching {
                val arr = JSONArray(raw)
                keysFromObject += parseKeysArray(arr)
            }
        }

        // Keys are deduplicated on the id and secret pair. They are then sorted newest first, with
        // a missing createdAt sorted last. Ties are broken by id in descending string order, so
        // "k2" comes before "k10".
        val dedupedKeys = keysFromObject
            .filter { it.secret.isNotBlank() }
            .distinctBy { it.id to it.secret }
            .sortedWith(
                compareByDescending<IpfsCommunityKey> { it.createdAt ?: Long.MIN_VALUE }
                    .thenByDescending { it.id }
            )

        return IpfsCommunityKeyRing(keys = dedupedKeys, fetchedAtMs = fetchedAtMs)
    }

    private fun parseKeysArray(arr: JSONArray): List<IpfsCommunityKey> {
        val out = mutableListOf<IpfsCommunityKey>()
        for (i in 0 until arr.length()) {
            val entry = arr.opt(i)
            when (entry) {
                is JSONObject -> {
                    // The secret comes from the first non-blank of key_b64, secret, key or
                    // passphrase. Objects with none of these are skipped.
                    val secret = entry.optString("key_b64")
                        .ifBlank { entry.optString("secret") }
                        .ifBlank { entry.optString("key") }
                        .ifBlank { entry.optString("passphrase") }
                        .trim()
                    if (secret.isBlank()) continue

                    // When no id field is present, the id comes from the array index, so the third
                    // element becomes "k2".
                    val id = entry.optString("kid")
                        .ifBlank { entry.optString("id") }
                        .ifBlank { entry.optString("epoch") }
                        .ifBlank { "k$i" }

                    // A missing or negative created_at is stored as null.
                    val createdAt = entry.optLong("created_at", -1L).takeIf { it >= 0L }
                    out += IpfsCommunityKey(id = id, secret = secret, createdAt = createdAt)
                }
                is String -> {
                    // Plain string entries are treated as bare secrets with index-based ids.
                    val key = entry.trim()
                    if (key.isNotBlank()) {
                        out += IpfsCommunityKey(id = "k$i", secret = key, createdAt = null)
                    }
                }
            }
        }
        return out
    }

    private fun parseLibrary(payload: String): List<IpfsLibraryEntry> {
        val raw = payload.trim()
        if (raw.isBlank()) return emptyList()

        val out = mutableListOf<IpfsLibraryEntry>()
        runCatching {
            val root = JSONObject(raw)
            // A wrapped response with ok=false adds nothing here, but the bare-array fallback
            // below still runs on the same text.
            if (root.optBoolean("ok", true)) {
                val arr = root.optJSONArray("items")
                if (arr != null) {
                    out += parseLibraryArray(arr)
                }
            }
        }

        // Fall back to a bare JSON array payload.
        if (out.isEmpty()) {
            runCatching {
                val arr = JSONArray(raw)
                out += parseLibraryArray(arr)
            }
        }

        // Entries are deduplicated by CID ignoring case, and the first occurrence is kept.
        return out
            .filter { it.cid.isNotBlank() }
            .distinctBy { it.cid.lowercase(Locale.ROOT) }
    }

    private fun parseLibraryArray(arr: JSONArray): List<IpfsLibraryEntry> {
        val out = mutableListOf<IpfsLibraryEntry>()
        for (i in 0 until arr.length()) {
            // Non-object items and items without a CID are skipped.
            val item = arr.optJSONObject(i) ?: continue
            val cid = item.optString("cid").trim()
            if (cid.isBlank()) continue
            val title = item.optString("title").ifBlank { item.optString("name") }.trim().ifBlank { null }
            val createdAt = item.optString("created_at").ifBlank { item.optString("createdAt") }.trim().ifBlank { null }
            // size_bytes is preferred over size, and a negative value in either field counts as
            // absent.
            val sizeBytes = item.optLong("size_bytes", -1L).takeIf { it >= 0L }
                ?: item.optLong("size", -1L).takeIf { it >= 0L }
            val mime = item.optString("mime").trim().ifBlank { null }
            // An item without a "shared" field is treated as shared.
            val shared = item.optBoolean("shared", true)

            out += IpfsLibraryEntry(
                cid = cid,
                title = title,
                createdAt = createdAt,
                sizeBytes = sizeBytes,
                mime = mime,
                shared = shared
            )
        }
        return out
    }
}
