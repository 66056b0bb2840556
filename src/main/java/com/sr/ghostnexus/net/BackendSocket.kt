package com.sr.ghostnexus.net

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The backend's push channel. Text frames and the socket's own status words ("open",
 * "closing: ...", "closed: ...", "fail: ...") all go to onConfig, which sorts them out.
 */
class BackendSocket(
    context: Context,
    private val appVersion: String,
    private val onConfig: (String) -> Unit,
    private val url: String = "wss://backend.example$SOCKET_PATH",
) {
    private val appContext = context.applicationContext
    private val authStore = BackendAuthStore(appContext)
    private val authManager = BackendAuthManager(appContext)
    private val deviceId = DeviceId.getOrCreate(appContext)

    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var closedByUser = false

    fun connect() {
        closedByUser = false
        executor.execute { open() }
    }

    fun disconnect() {
        closedByUser = true
        webSocket?.close(1000, "bye")
        webSocket = null
    }

    fun sendKeepAlive(): Boolean = webSocket?.send("ping") ?: false

    fun forceReconnect() {
        if (closedByUser) return
        webSocket?.cancel()
        webSocket = null
        connect()
    }

    private fun open() {
        if (closedByUser || webSocket != null) return
        authManager.ensureToken(appVersion)
        val request = Request.Builder()
            .url(url)
            .header("X-Device-Id", deviceId)
            .header("X-App-Version", appVersion)
            .apply { authStore.applyAppAuthHeaders(this, includeAccept = false) }
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onConfig("open")

            override fun onMessage(webSocket: WebSocket, text: String) = onConfig(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                onConfig("closing: $code $reason")
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@BackendSocket.webSocket === webSocket) this@BackendSocket.webSocket = null
                onConfig("closed: $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@BackendSocket.webSocket === webSocket) this@BackendSocket.webSocket = null
                if (response?.code == 401) authManager.recoverFromUnauthorized(appVersion)
                onConfig("fail: ${t.message}")
            }
        })
    }

    companion object {
        const val SOCKET_PATH = "/v1/socket"
        private val executor = Executors.newSingleThreadExecutor()
        private val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }
}
