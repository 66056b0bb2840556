/*
 * Persists IPFS node settings in private SharedPreferences and reads them back as one
 * IpfsNodeConfig. Endpoint and gateway strings are normalized both when the setters write them and
 * when getConfig reads them, so older raw values still come out in the same form. The setters use
 * apply(), so the disk write is asynchronous, but later reads on the same preferences instance see
 * the new value at once.
 */
package com.sr.ghostnexus.ipfs

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class IpfsNodePrefs(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to disabled flags and the default endpoint and gateway. orEmpty
     * covers a null getString result, and normalization then turns a blank value into the default.
     */
    fun getConfig(): IpfsNodeConfig {
        return IpfsNodeConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            apiEndpoint = normalizeApiEndpoint(prefs.getString(KEY_API_ENDPOINT, DEFAULT_API_ENDPOINT).orEmpty()),
            gatewayBase = normalizeGatewayBase(prefs.getString(KEY_GATEWAY_BASE, DEFAULT_GATEWAY_BASE).orEmpty()),
            crossDeviceModeEnabled = prefs.getBoolean(KEY_CROSS_DEVICE_MODE, false)
        )
    }

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun setApiEndpoint(endpoint: String) {
        prefs.edit().putString(KEY_API_ENDPOINT, normalizeApiEndpoint(endpoint)).apply()
    }

    fun setGatewayBase(base: String) {
        prefs.edit().putString(KEY_GATEWAY_BASE, normalizeGatewayBase(base)).apply()
    }

    fun setCrossDeviceModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CROSS_DEVICE_MODE, enabled).apply()
    }

    private fun normalizeApiEndpoint(value: String): String {
        var trimmed = value.trim()
        if (trimmed.isBlank()) return DEFAULT_API_ENDPOINT
        if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed = "http://$trimmed"
        }
        // If OkHttp cannot parse the text, the scheme-prefixed string is returned and stored
        // unchanged.
        val parsed = trimmed.toHttpUrlOrNull() ?: return trimmed
        val segments = parsed.pathSegments
        val apiIndex = segments.indexOf("api")
        // Keep only the path before an "api" segment that is followed by an empty one
        val cutIndex = if (apiIndex >= 0 && apiIndex + 1 < segments.size && segments[apiIndex + 1].isEmpty()) {
            apiIndex
        } else {
            segments.size
        }
        val normalizedSegments = if (cutIndex < segments.size) {
            segments.subList(0, cutIndex)
        } else {
            segments
        }
        val builder = parsed.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
        normalizedSegments
            .filter { it.isNotBlank() }
            .forEach { builder.addPathSegment(it) }
        return builder.build().toString()
    }

    private fun normalizeGatewayBase(value: String): String {
        var trimmed = value.trim().ifBlank { DEFAULT_GATEWAY_BASE }
        if (!trimmed.startsWith("http://", ignoreCase = true) && !trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed = "https://$trimmed"
        }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    companion object {
        private const val PREFS_NAME = "ipfs_node_prefs"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_API_ENDPOINT = "api_endpoint"
        private const val KEY_GATEWAY_BASE = "gateway_base"
        private const val KEY_CROSS_DEVICE_MODE = "cross_device_mode"
        /**
         * Public defaults. The gateway default is the API default with an /ipfs/ path added.
         */
        const val DEFAULT_API_ENDPOINT = "https://ipfs.nodehost.example"
        const val DEFAULT_GATEWAY_BASE = "$DEFAULT_API_ENDPOINT/ipfs/"
    }
}
