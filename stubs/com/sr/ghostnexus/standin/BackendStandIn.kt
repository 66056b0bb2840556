// Stand-in for the app's outside servers, reached through the JVM hosts file and trust store that
// stubs/standin-hosts.sh makes: the auth host (auth.backend.example: token bootstrap and refresh),
// the backend (backend.example: presence, config, the push WebSocket, chain statistics, the IPFS
// community keyring, library and bootstrap), the update host (updates.example: the files that a
// run puts in updatesDir) and the IPFS node host's path gateway (ipfs.nodehost.example/ipfs/:
// the blocks in gatewayBlocks, which the network holds and the node does not). One HTTPS server
// on 127.0.0.1:443 tells the hosts apart by the Host header.
package com.sr.ghostnexus.standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object BackendStandIn {
    /** What GET /v1/config answers and what a newly opened socket is sent, when set. */
    @Volatile var configPayload: String? = null
    /** What GET /v1/chain/stats answers. */
    @Volatile var chainStats: String = "{}"
    /** How long every answer waits, as on a slow network. */
    @Volatile var answerDelayMs = 0L
    /** The IPFS API endpoint that the community bootstrap suggests, if any. */
    @Volatile var ipfsApiEndpoint: String? = null
    /** The community keyring's shared secret. */
    const val COMMUNITY_SECRET = "stand-in community secret"
    /** What POST /v1/ipfs/community/library stored, newest first. */
    val library = CopyOnWriteArrayList<JSONObject>()

    /** What the path gateway serves, by CID. */
    val gatewayBlocks = ConcurrentHashMap<String, ByteArray>()

    /** Where the update host's files are served from. */
    val updatesDir: File = File("target/standin-updates").apply { mkdirs() }

    val bootstraps = AtomicInteger()
    val presencePings = AtomicInteger()
    val requests = CopyOnWriteArrayList<String>()

    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/standin-key.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(ssl.socketFactory, false)
            // HTTP/1.1 only, so every request carries the Host header that tells the hosts apart.
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Forgets every token issued, so the next authorized call gets 401. */
    fun revokeTokens() {
        accessTokens.clear()
        refreshTokens.clear()
    }

    fun reset() {
        configPayload = null
        chainStats = "{}"
        answerDelayMs = 0
        ipfsApiEndpoint = null
        library.clear()
        gatewayBlocks.clear()
        revokeTokens()
        bootstraps.set(0)
        presencePings.set(0)
        requests.clear()
        updatesDir.listFiles()?.forEach { it.delete() }
    }

    /** Sends a text frame to every open app socket; returns how many got it. */
    fun push(text: String): Int = sockets.count { it.send(text) }

    private fun handle(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val path = request.path.orEmpty().substringBefore('?')
        requests.add("${request.method} $host$path")
        Thread.sleep(answerDelayMs)
        return when (host) {
            "auth.backend.example" -> auth(request, path)
            "backend.example" -> backend(request, path)
            "updates.example" -> updates(request, path)
            "ipfs.nodehost.example" -> gatewayBlocks[path.removePrefix("/ipfs/")]
                ?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun auth(request: RecordedRequest, path: String): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        return when (path) {
            "/v1/auth/bootstrap" -> {
                if (body.optString("device_id").isBlank()) return MockResponse().setResponseCode(400)
                bootstraps.incrementAndGet()
                issueTokens()
            }
            "/v1/auth/refresh" ->
                if (refreshTokens.remove(body.optString("refresh_token"))) issueTokens() else unauthorized()
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun issueTokens(): MockResponse {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens.add(access)
        refreshTokens.add(refresh)
        return json(JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
    }

    private fun backend(request: RecordedRequest, path: String): MockResponse {
        if (path == "/v1/chain/stats") return MockResponse().setBody(chainStats)
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in accessTokens) return unauthorized()
        return when (path) {
            "/v1/presence" -> {
                presencePings.incrementAndGet()
                json(JSONObject().put("ok", true))
            }
            "/v1/ipfs/community/keyring" -> json(JSONObject().put("ok", true).put("keyring", JSONArray().put(
                JSONObject().put("kid", "k1").put("key_b64", COMMUNITY_SECRET).put("created_at", 1))))
            "/v1/ipfs/community/library" -> if (request.method == "POST") {
                val entry = JSONObject(request.body.readUtf8())
                if (entry.optString("cid").isBlank()) return MockResponse().setResponseCode(400)
                library.add(0, entry.put("created_at", Date().toString()))
                json(JSONObject().put("ok", true))
            } else {
                json(JSONObject().put("ok", true).put("items", JSONArray(library.toList())))
            }
            "/v1/ipfs/community/bootstrap" -> json(JSONObject().put("ok", true).put("api_endpoint", ipfsApiEndpoint.orEmpty()))
            "/v1/config" -> configPayload?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(204)
            "/v1/socket" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets.add(webSocket)
                    configPayload?.let { webSocket.send(it) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets.remove(webSocket)
                    webSocket.close(code, reason)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets.remove(webSocket)
                }
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun updates(request: RecordedRequest, path: String): MockResponse {
        val file = File(updatesDir, path.removePrefix("/"))
        if (path.count { it == '/' } != 1 || !file.isFile) return MockResponse().setResponseCode(404)
        val lastModified = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(file.lastModified()))
        val response = MockResponse().setHeader("Last-Modified", lastModified)
        return if (request.method == "HEAD") {
            response.setHeader("Content-Length", file.length())
        } else {
            response.setBody(Buffer().write(file.readBytes()))
        }
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun unauthorized() = MockResponse().setResponseCode(401).setBody("{\"error\":\"unauthorized\"}")

    private val PASSWORD = "changeit".toCharArray()
}
