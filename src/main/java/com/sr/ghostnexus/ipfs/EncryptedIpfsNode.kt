/*
 * Keeps an on-device store of encrypted IPFS raw blocks and can mirror them to a configured IPFS
 * HTTP API, pulling blocks back from that API or a gateway when they are not held locally. Every
 * public operation first reads the node config from prefs and refuses to run when the feature is
 * disabled. Adding encrypts the plaintext with the app key or a shared secret, names the result by
 * its raw-block CIDv1, writes it under blocksDir and then publishes it remotely. Reading verifies
 * that the fetched bytes hash to the requested CID, caches them, and tries each candidate secret
 * in turn until one decrypts. The blocking variants wrap the suspend ones in runBlocking on the IO
 * dispatcher.
 */
package com.sr.ghostnexus.ipfs

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

class EncryptedIpfsNode(
    context: Context,
    private val prefs: IpfsNodePrefs = IpfsNodePrefs(context),
    private val sharedSecretStore: IpfsSharedSecretStore = IpfsSharedSecretStore(context),
    private val communityService: IpfsCommunityService = IpfsCommunityService(context),
    private val crypto: EncryptedIpfsCrypto = EncryptedIpfsCrypto(),
    private val client: OkHttpClient = defaultClient()
) {
    /**
     * Paths are taken from the application context, so the node never keeps a reference to the
     * caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * noBackupFilesDir is excluded from Android auto backup, so the identity seed and cached
     * blocks stay on this device.
     */
    private val repoDir = File(appContext.noBackupFilesDir, "ipfs_lite_repo")
    private val blocksDir = File(repoDir, "blocks")
    private val identityFile = File(repoDir, "identity_seed.bin")

    init {
        // mkdirs also creates repoDir, which the identity seed file later needs.
        if (!blocksDir.exists()) {
            blocksDir.mkdirs()
        }
    }

    /**
     * Returns the remote daemon's identity when an endpoint is configured and answers, and
     * otherwise a local identity derived from the persisted seed. Cross-device mode makes every
     * fallback fatal: a blank endpoint, an unreachable endpoint and an empty community keyring
     * each throw instead of degrading to offline.
     */
    suspend fun initPeerAsync(): IpfsPeerInfo = withContext(Dispatchers.IO) {
        val config = requireEnabledConfig()
        if (config.crossDeviceModeEnabled && config.apiEndpoint.isBlank()) {
            throw IllegalStateException(
                "Cross-device mode requires a reachable IPFS API endpoint."
            )
        }

        // The local peer id is derived before any network call, so the seed file exists even when
        // the remote identity is returned.
        val localPeerId = getOrCreateLocalPeerId()
        if (config.apiEndpoint.isBlank()) {
            return@withContext IpfsPeerInfo(
                peerId = localPeerId,
                agentVersion = "GhostNexusLiteIPFS/1.0",
                protocolVersion = "offline",
                remoteConnected = false,
                remoteEndpoint = null
            )
        }

        // runCatching absorbs network, HTTP-status and JSON errors alike, so every remote failure
        // ends up as a null remoteInfo.
        val remoteInfo = runCatching {
            val body = postApiForString(config.apiEndpoint, "api/v0/id")
            val obj = JSONObject(body)
            val id = obj.optString("ID").trim()
            // A response without an ID is treated the same as an unreachable daemon.
            if (id.isBlank()) return@runCatching null
            IpfsPeerInfo(
                peerId = id,
                agentVersion = obj.optString("AgentVersion").takeIf { it.isNotBlank() },
                protocolVersion = obj.optString("ProtocolVersion").takeIf { it.isNotBlank() },
                remoteConnected = true,
                remoteEndpoint = config.apiEndpoint
            )
        }.getOrNull()

        if (remoteInfo == null) {
            if (config.crossDeviceModeEnabled) {
                throw IllegalStateException(
                    "Configured IPFS API endpoint is unreachable. Cross-device mode is offline."
                )
            }
            // Unlike the no-endpoint case above, remoteEndpoint here keeps the configured value
            // although remoteConnected is false.
            return@withContext IpfsPeerInfo(
                peerId = localPeerId,
                agentVersion = "GhostNexusLiteIPFS/1.0",
                protocolVersion = "offline",
                remoteConnected = false,
                remoteEndpoint = config.apiEndpoint
            )
        }

        if (config.crossDeviceModeEnabled) {
            // An exception thrown by getActiveKeyRing is not caught here and propagates to the
            // caller.
            val keyRing = communityService.getActiveKeyRing()
            if (keyRing.keys.isEmpty()) {
                throw IllegalStateException(
                    "Community keyring is empty."
                )
            }
        }

        remoteInfo
    }

    /**
     * Blocks the calling thread until initPeerAsync finishes and rethrows whatever it throws.
     */
    fun initPeerBlocking(): IpfsPeerInfo = runBlocking(Dispatchers.IO) {
        initPeerAsync()
    }

    /**
     * Encrypts, stores and optionally publishes one payload, returning its CID. Size is checked
     * twice: plaintext against 8 MB before encryption, and ciphertext against 16 MB after it.
     */
    suspend fun addEncryptedAsync(
        plaintext: ByteArray,
        forceSharedMode: Boolean = false,
        sharedSecretOverride: String? = null
    ): EncryptedIpfsAddResult = withContext(Dispatchers.IO) {
        val config = requireEnabledConfig()
        if (plaintext.isEmpty()) {
            throw IllegalArgumentException("Cannot add empty content.")
        }
        if (plaintext.size > MAX_PLAINTEXT_BYTES) {
            throw IllegalArgumentException(
                "Payload too large for mobile-safe upload (max ${formatSize(MAX_PLAINTEXT_BYTES.toLong())})."
            )
        }

        // forceSharedMode switches a single upload to shared encryption even when cross-device
        // mode is off.
        val sharedMode = forceSharedMode || config.crossDeviceModeEnabled
        // A non-blank override replaces every stored secret. When there is no override and
        // sharedMode is false, cross-device mode is off too, so resolveSharedSecrets returns an
        // empty list and no secret is used.
        val sharedSecrets = sharedSecretOverride
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { listOf(it) }
            ?: resolveSharedSecrets(config, allowWhenDisabled = sharedMode)

        val encryptedPayload = if (sharedMode) {
            // Only the first resolved secret encrypts. With no override, that is the stored
            // passphrase if one exists, otherwise the first distinct keyring secret.
            val sharedSecret = sharedSecrets.firstOrNull().orEmpty()
            if (sharedSecret.isBlank()) {
                throw IllegalStateException(
                    "Shared encryption is enabled but no community key is available."
                )
            }
            crypto.encryptShared(plaintext, sharedSecret)
        } else {
            crypto.encryptLocal(plaintext)
        }

        if (encryptedPayload.size > MAX_ENCRYPTED_BYTES) {
            throw IllegalArgumentException(
                "Encrypted payload too large for this experimental node."
            )
        }

        // The CID is computed over the ciphertext, so the same plaintext encrypted twice normally
        // gives two different CIDs.
        val cid = LiteIpfsCid.rawBlockCidV1(encryptedPayload)
        val localBlock = blockFileForCid(cid)
        // Blocks are content-addressed, so an existing file under this CID already holds these
        // bytes and is left as it is.
        if (!localBlock.exists()) {
            localBlock.writeBytes(encryptedPayload)
        }

        var syncedToRemote = false
        if (config.apiEndpoint.isNotBlank()) {
            // In local mode a failed publish is swallowed and only leaves remoteSynced false. In
            // shared mode it becomes an IOException, but the block has already been written
            // locally.
            runCatching {
                syncBlockToRemote(config.apiEndpoint, cid, encryptedPayload)
                syncedToRemote = true
            }.onFailure { error ->
                if (sharedMode) {
                    // Throwing inside onFailure escapes runCatching, because the catch wraps only
                    // the try lambda.
                    throw IOException(
                        "Shared mode needs remote publish. ${error.message}",
                        error
                    )
                }
            }
        } else if (sharedMode) {
            throw IllegalStateException(
                "Shared mode requires an IPFS API endpoint for publish."
            )
        }

        EncryptedIpfsAddResult(
            cid = cid,
            encryptedSizeBytes = encryptedPayload.size,
            remoteSynced = syncedToRemote
        )
    }

    fun addEncryptedBlocking(
        plaintext: ByteArray,
        forceSharedMode: Boolean = false,
        sharedSecretOverride: String? = null
    ): EncryptedIpfsAddResult = runBlocking(Dispatchers.IO) {
        addEncryptedAsync(
            plaintext = plaintext,
            forceSharedMode = forceSharedMode,
            sharedSecretOverride = sharedSecretOverride
        )
    }

    /**
     * Sources are tried in order: local cache, then the API, then the gateway. An API failure of
     * any kind falls through to the gateway, and with no endpoint the gateway is the only remote
     * source.
     */
    suspend fun getDecryptedAsync(
        cid: String,
        sharedSecretOverride: String? = null
    ): ByteArray = withContext(Dispatchers.IO) {
        val config = requireEnabledConfig()
        val normalizedCid = normalizeCid(cid)
        val localBlock = blockFileForCid(normalizedCid)

        val encryptedPayload = when {
            localBlock.exists() -> localBlock.readBytes()
            config.apiEndpoint.isNotBlank() -> {
                runCatching {
                    fetchBlockViaApi(config.apiEndpoint, normalizedCid)
                }.getOrElse {
                    fetchGatewayBytes(
                        gatewayBase = config.gatewayBase,
                        cid = normalizedCid,
                        maxBytes = MAX_ENCRYPTED_BYTES
                    )
                }
            }
            else -> {
                fetchGatewayBytes(
                    gatewayBase = config.gatewayBase,
                    cid = normalizedCid,
                    maxBytes = MAX_ENCRYPTED_BYTES
                )
            }
        }

        // The CID is recomputed even for locally cached bytes, so a corrupted cache file fails
        // here rather than being decrypted.
        val actualCid = LiteIpfsCid.rawBlockCidV1(encryptedPayload)
        if (!actualCid.equals(normalizedCid, ignoreCase = true)) {
            throw IllegalArgumentException(
                "Fetched block CID mismatch. Expected $normalizedCid, got $actualCid."
            )
        }

        // Only bytes that passed the CID check reach the cache.
        if (!localBlock.exists()) {
            localBlock.writeBytes(encryptedPayload)
        }

        val candidates = buildCandidateSecrets(sharedSecretOverride)
        var lastError: IllegalArgumentException? = null
        // The first secret that decrypts wins. Only IllegalArgumentException counts as a wrong
        // key; any other exception from decrypt aborts the loop and propagates.
        candidates.forEach { secret ->
            try {
                return@withContext crypto.decrypt(encryptedPayload, secret)
            } catch (error: IllegalArgumentException) {
                lastError = error
            }
        }

        // The message of the last failed attempt is reported. The generic text appears only when
        // no attempt recorded an error.
        throw IllegalArgumentException(lastError?.message ?: "Unable to decrypt this CID payload.")
    }

    fun getDecryptedBlocking(
        cid: String,
        sharedSecretOverride: String? = null
    ): ByteArray = runBlocking(Dispatchers.IO) {
        getDecryptedAsync(cid = cid, sharedSecretOverride = sharedSecretOverride)
    }

    /**
     * Text is encoded as UTF-8 on the way in, matching the UTF-8 decoding in
     * getDecryptedTextAsync.
     */
    suspend fun addEncryptedTextAsync(
        text: String,
        forceSharedMode: Boolean = false,
        sharedSecretOverride: String? = null
    ): EncryptedIpfsAddResult = addEncryptedAsync(
        plaintext = text.toByteArray(Charsets.UTF_8),
        forceSharedMode = forceSharedMode,
        sharedSecretOverride = sharedSecretOverride
    )

    suspend fun getDecryptedTextAsync(
        cid: String,
        sharedSecretOverride: String? = null
    ): String = String(
        getDecryptedAsync(cid, sharedSecretOverride),
        Charsets.UTF_8
    )

    /**
     * Only the endpoint's presence is checked here. The boolean result and any errors come from
     * communityService.publishLibraryEntry.
     */
    suspend fun publishSharedLibraryEntry(
        cid: String,
        title: String,
        sizeBytes: Long?
    ): Boolean = withContext(Dispatchers.IO) {
        val config = requireEnabledConfig()
        if (config.apiEndpoint.isBlank()) {
            throw IllegalStateException(
                "Library sharing requires a configured IPFS API endpoint."
            )
        }

        communityService.publishLibraryEntry(
            cid = cid,
            title = title,
            sizeBytes = sizeBytes
        )
    }

    suspend fun fetchSharedLibrary(limit: Int = 60): List<IpfsLibraryEntry> = withContext(Dispatchers.IO) {
        requireEnabledConfig()
        communityService.fetchLibrary(limit)
    }

    /**
     * Unlike the other public calls, this one does not require the feature to be enabled.
     */
    suspend fun fetchSuggestedApiEndpoint(): String? = withContext(Dispatchers.IO) {
        communityService.fetchSuggestedApiEndpoint()
    }

    /**
     * Config is re-read from prefs on every call, so a settings change applies to the next
     * operation without rebuilding the node.
     */
    private fun requireEnabledConfig(): IpfsNodeConfig {
        val config = prefs.getConfig()
        if (!config.enabled) {
            throw IllegalStateException("Experimental encrypted IPFS is disabled.")
        }
        return config
    }

    /**
     * Builds the ordered decryption attempts: override, then null for the app key, then the stored
     * passphrase, then each keyring secret. LinkedHashSet keeps that order and drops repeats, so a
     * passphrase that is also a keyring secret is tried once. Any keyring failure is ignored, so
     * reading still works with local secrets alone.
     */
    private suspend fun buildCandidateSecrets(sharedSecretOverride: String?): List<String?> {
        val candidates = LinkedHashSet<String?>()
        sharedSecretOverride
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { candidates.add(it) }

        // App-key decryption is always included.
        candidates.add(null)

        sharedSecretStore.getPassphraseOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { candidates.add(it) }

        runCatching {
            communityService.getActiveKeyRing()
        }.onSuccess { keyRing ->
            keyRing.keys
                .map { it.secret.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { candidates.add(it) }
        }

        return candidates.toList()
    }

    /**
     * Precedence mirrors encryption: a stored passphrase wins outright and the keyring is never
     * consulted. Without one, an empty keyring throws. The returned list has at least one entry
     * unless the early return applies.
     */
    private suspend fun resolveSharedSecrets(
        config: IpfsNodeConfig,
        allowWhenDisabled: Boolean = false
    ): List<String> {
        if (!config.crossDeviceModeEnabled && !allowWhenDisabled) {
            return emptyList()
        }

        sharedSecretStore.getPassphraseOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { return listOf(it) }

        val keyRing = communityService.getActiveKeyRing()
        val secrets = keyRing.keys
            .map { it.secret.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (secrets.isEmpty()) {
            throw IllegalStateException("Community keyring is empty.")
        }
        return secrets
    }

    /**
     * A seed file of the wrong length is replaced by a fresh random seed, which changes the
     * derived peer id.
     */
    private fun getOrCreateLocalPeerId(): String {
        val seed = if (identityFile.exists()) {
            val loaded = identityFile.readBytes()
            if (loaded.size == IDENTITY_SEED_BYTES) {
                loaded
            } else {
                createIdentitySeed()
            }
        } else {
            createIdentitySeed()
        }
        return LiteIpfsCid.derivePeerId(seed)
    }

    private fun createIdentitySeed(): ByteArray {
        val seed = ByteArray(IDENTITY_SEED_BYTES)
        SecureRandom().nextBytes(seed)
        // Recreates the repo directory in case it was removed after construction.
        identityFile.parentFile?.mkdirs()
        identityFile.writeBytes(seed)
        return seed
    }

    private fun syncBlockToRemote(
        apiEndpoint: String,
        expectedCid: String,
        payload: ByteArray
    ) {
        // format=raw with sha2-256 asks the daemon to compute the same raw-block CIDv1 the node
        // derived locally, which is what makes the comparison below meaningful. pin=true keeps the
        // block from garbage collection on the daemon.
        val endpoint = buildApiUrl(
            apiEndpoint = apiEndpoint,
            apiPath = "api/v0/block/put",
            query = linkedMapOf(
                "format" to "raw",
                "mhtype" to "sha2-256",
                "pin" to "true"
            )
        )

        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                name = "file",
                filename = "block.bin",
                body = payload.toRequestBody("application/octet-stream".toMediaType())
            )
            .build()

        val request = Request.Builder()
            .url(endpoint)
            .post(multipart)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    "IPFS block/put failed (${response.code}): ${response.message}"
                )
            }
            val body = response.body?.string().orEmpty()
            val remoteCid = extractCidFromBlockPutResponse(body)
                ?: throw IOException(
                    "IPFS block/put response did not include CID key."
                )
            // A mismatch means the daemon stored the block under a different name, so the upload
            // counts as failed.
            if (!expectedCid.equals(remoteCid, ignoreCase = true)) {
                throw IOException(
                    "Remote CID mismatch ($remoteCid != $expectedCid)."
                )
            }
        }
    }

    /**
     * Returns null for a blank body, unparsable JSON, or a missing or blank Key, and the caller
     * turns each of these into the same IOException.
     */
    private fun extractCidFromBlockPutResponse(payload: String): String? {
        if (payload.isBlank()) return null
        return runCatching {
            JSONObject(payload).optString("Key").trim()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Block bodies are capped at 16 MB, the same limit that applies to encrypted uploads.
     */
    private fun fetchBlockViaApi(
        apiEndpoint: String,
        cid: String
    ): ByteArray = postApiForBytes(
        apiEndpoint = apiEndpoint,
        apiPath = "api/v0/block/get",
        query = linkedMapOf("arg" to cid),
        maxBytes = MAX_ENCRYPTED_BYTES
    )

    /**
     * JSON replies are capped far lower, at 512 KB, than block downloads.
     */
    private fun postApiForString(
        apiEndpoint: String,
        apiPath: String,
        query: Map<String, String> = emptyMap()
    ): String {
        val bytes = postApiForBytes(
            apiEndpoint = apiEndpoint,
            apiPath = apiPath,
            query = query,
            maxBytes = MAX_JSON_RESPONSE_BYTES
        )
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Sends an empty POST with all arguments in the query string and returns the body, capped at
     * maxBytes.
     */
    private fun postApiForBytes(
        apiEndpoint: String,
        apiPath: String,
        query: Map<String, String> = emptyMap(),
        maxBytes: Int
    ): ByteArray {
        val request = Request.Builder()
            .url(
                buildApiUrl(
                    apiEndpoint = apiEndpoint,
                    apiPath = apiPath,
                    query = query
                )
            )
            .post(ByteArray(0).toRequestBody(null))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    "IPFS request failed (${response.code}): ${response.message}"
                )
            }
            val body = response.body ?: throw IOException("IPFS response body was empty.")
            // contentLength is -1 when the length is not declared, so this pre-check passes and
            // the capped read below is the only guard.
            val contentLength = body.contentLength()
            if (contentLength > maxBytes.toLong()) {
                throw IOException(
                    "IPFS response too large (${formatSize(contentLength)} > ${formatSize(maxBytes.toLong())})."
                )
            }
            // Reading one byte past the limit separates "exactly maxBytes" from "too large". For a
            // 16 MB cap, 16777216 bytes pass, and a 16777217th byte triggers the error.
            val bytes = readAtMost(body, maxBytes + 1L)
            if (bytes.size > maxBytes) {
                throw IOException(
                    "IPFS response too large (${formatSize(bytes.size.toLong())} > ${formatSize(maxBytes.toLong())})."
                )
            }
            return bytes
        }
    }

    private fun fetchGatewayBytes(
        gatewayBase: String,
        cid: String,
        maxBytes: Int
    ): ByteArray {
        val url = "${gatewayBase.trimEnd('/')}/$cid".toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid IPFS gateway URL.")

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    "Gateway fetch failed (${response.code}): ${response.message}"
                )
            }
            val body = response.body ?: throw IOException("Gateway returned empty body.")
            val contentLength = body.contentLength()
            if (contentLength > maxBytes.toLong()) {
                throw IOException(
                    "Gateway response too large (${formatSize(contentLength)} > ${formatSize(maxBytes.toLong())})."
                )
            }
            val bytes = readAtMost(body, maxBytes + 1L)
            if (bytes.size > maxBytes) {
                throw IOException(
                    "Gateway response too large (${formatSize(bytes.size.toLong())} > ${formatSize(maxBytes.toLong())})."
                )
            }
            return bytes
        }
    }

    private fun buildApiUrl(
        apiEndpoint: String,
        apiPath: String,
        query: Map<String, String> = emptyMap()
    ): HttpUrl {
        // Splitting on '/' and skipping blank pieces adds "api/v0/id" as the three segments api,
        // v0 and id. addPathSegment percent-encodes each segment, and addQueryParameter encodes
        // values such as the CID.
        val baseUrl = apiEndpoint.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Invalid IPFS API endpoint.")
        val builder = baseUrl.newBuilder()
        apiPath.split('/').forEach { segment ->
            if (segment.isNotBlank()) {
                builder.addPathSegment(segment)
            }
        }
        query.forEach { (key, value) ->
            builder.addQueryParameter(key, value)
        }
        return builder.build()
    }

    /**
     * The file name is the 64-character hex SHA-256 of the trimmed CID text, so no CID characters
     * ever reach the filesystem path and every name has the same length.
     */
    private fun blockFileForCid(cid: String): File {
        val normalized = normalizeCid(cid)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(blocksDir, hex)
    }

    private fun normalizeCid(cid: String): String {
        val normalized = cid.trim()
        if (normalized.isBlank()) {
            throw IllegalArgumentException("CID is required.")
        }
        return normalized
    }

    /**
     * Reads no more than [limit] bytes of [body], so a body with no declared length that runs past
     * the caller's limit is refused without being buffered whole.
     */
    private fun readAtMost(body: ResponseBody, limit: Long): ByteArray {
        // request(limit) buffers up to limit bytes, fewer if the stream ends first. The buffer may
        // hold more than limit, which is why the read length is capped again with minOf.
        val source = body.source().apply { request(limit) }
        return source.buffer.readByteArray(minOf(source.buffer.size, limit))
    }

    /**
     * Divides by 1048576, so 8 * 1024 * 1024 prints as "8.0 MB". String.format uses the default
     * locale, so the decimal separator can vary.
     */
    private fun formatSize(bytes: Long): String =
        String.format("%.1f MB", bytes / (1024.0 * 1024.0))

    companion object {
        // Length of the random identity seed. A stored file of any other length is regenerated.
        private const val IDENTITY_SEED_BYTES = 32
        private const val MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024
        // Twice the plaintext cap, leaving room for whatever the encryption adds to the payload.
        private const val MAX_ENCRYPTED_BYTES = 16 * 1024 * 1024
        private const val MAX_JSON_RESPONSE_BYTES = 512 * 1024

        // Read and write timeouts are longer than the connect timeout so that uploads and
        // downloads of multi-megabyte blocks have time to finish.
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
