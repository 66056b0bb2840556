// Stand-in for an IPFS node's HTTP API on 127.0.0.1:5001. The registry's js-ipfs installs here but
// does not run (Node.js 20 lacks Promise.withResolvers, and its drifted libp2p transports accept
// no address), so this serves the three calls the app makes: api/v0/id, api/v0/block/put (raw,
// sha2-256) and api/v0/block/get. Blocks are kept in memory under their real CIDv1.
package com.sr.ghostnexus.standin

import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object IpfsNodeStandIn {
    const val API = "http://127.0.0.1:5001"

    val blocks = ConcurrentHashMap<String, ByteArray>()
    private val peerId = "b" + base32(byteArrayOf(0x01, 0x72, 0x00, 0x24) + ByteArray(36).also { SecureRandom().nextBytes(it) })
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 5001)
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return MockResponse().setResponseCode(405)
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/api/v0/id" -> json(JSONObject().put("ID", peerId).put("AgentVersion", "ipfs-stand-in/1.0")
                .put("ProtocolVersion", "ipfs/0.1.0"))
            "/api/v0/block/put" -> {
                // A real IPFS node also stores other formats and hash functions. This one answers
                // 500 to them.
                if (url.queryParameter("format") != "raw" || url.queryParameter("mhtype") != "sha2-256") {
                    return error("only raw blocks hashed with sha2-256 are kept")
                }
                val contentType = request.getHeader("Content-Type").orEmpty()
                val boundary = contentType.substringAfter("boundary=", "").ifBlank { return error("multipart body expected") }
                val data = MultipartReader(request.body, boundary).use { it.nextPart()?.body?.readByteArray() }
                    ?: return error("file part missing")
                val cid = "b" + base32(byteArrayOf(0x01, 0x55, 0x12, 0x20) + MessageDigest.getInstance("SHA-256").digest(data))
                blocks[cid] = data
                json(JSONObject().put("Key", cid).put("Size", data.size))
            }
            "/api/v0/block/get" -> blocks[url.queryParameter("arg")]
                ?.let { MockResponse().setBody(Buffer().write(it)) }
                ?: error("block was not found locally (offline)")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(message: String) = MockResponse().setResponseCode(500)
        .setBody(JSONObject().put("Message", message).put("Code", 0).put("Type", "error").toString())

    private fun base32(bytes: ByteArray): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz234567"
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(alphabet[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(alphabet[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }
}
