/*
 * A screen for an experimental encrypted IPFS node: it turns the node on and off, edits the
 * endpoint, gateway and a manual shared secret, uploads text as plain, library-shared or private,
 * fetches content by CID and opens private links. Listeners read the switches and hand work to
 * runAction. runAction checks that the node is enabled, saves the config, cancels any earlier job,
 * and runs the new one on lifecycleScope with buttons disabled. Errors go to the status line and a
 * toast. activeJob, latestPrivateShareLink and pendingPrivateLink are shared across handlers. A
 * keyring broadcast re-initialises the peer, but only while the fragment is resumed.
 */
package com.sr.ghostnexus.ui

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.FragmentIpfsBinding
import com.sr.ghostnexus.ipfs.EncryptedIpfsNode
import com.sr.ghostnexus.ipfs.IpfsNodePrefs
import com.sr.ghostnexus.ipfs.IpfsPeerInfo
import com.sr.ghostnexus.ipfs.IpfsPrivateShareCodec
import com.sr.ghostnexus.ipfs.IpfsPrivateSharePayload
import com.sr.ghostnexus.ipfs.IpfsSharedSecretStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class IpfsFragment : Fragment() {
    /**
     * Set in onCreateView and nulled in onDestroyView; binding throws outside that window, so any
     * code that can run later must check first.
     */
    private var _binding: FragmentIpfsBinding? = null
    private val binding get() = _binding!!

    /**
     * prefs, sharedSecretStore and node are built in onViewCreated before loadConfigIntoUi, which
     * may already start autoInitPeer, so that order must stay.
     */
    private lateinit var prefs: IpfsNodePrefs
    private lateinit var sharedSecretStore: IpfsSharedSecretStore
    private lateinit var node: EncryptedIpfsNode
    /**
     * At most one action runs at a time: runAction cancels this job before it launches the next.
     */
    private var activeJob: Job? = null
    private var advancedVisible = false
    private var keyringReceiver: BroadcastReceiver? = null
    /**
     * Set only by a private upload and cleared by a non-private one; setBusy and
     * updateEnabledState enable the copy and share buttons only while this is non-blank.
     */
    private var latestPrivateShareLink: String? = null
    /**
     * Filled from the arguments or by queuePrivateLinkOpen, and cleared by
     * consumePendingPrivateLink so a link opens once.
     */
    private var pendingPrivateLink: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = FragmentIpfsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = IpfsNodePrefs(requireContext())
        sharedSecretStore = IpfsSharedSecretStore(requireContext())
        node = EncryptedIpfsNode(requireContext(), prefs, sharedSecretStore)
        // Runs before any listener is set, so the switch states it writes do not fire the handlers
        // below and do not write prefs back.
        loadConfigIntoUi()
        // Trimmed, and a blank value becomes null, so an empty argument opens nothing.
        pendingPrivateLink = arguments
            ?.getString(ARG_PRIVATE_LINK)
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // The enabled flag is stored at once, without waiting for the Save button.
        binding.ipfsEnabledSwitch.setOnCheckedChangeListener { _, enabled ->
            prefs.setEnabled(enabled)
            updateEnabledState(enabled)
            if (enabled) {
                setStatus("Status: enabling node...")
                // The switch is already checked when this fires, so runAction's enabled check
                // passes.
                autoInitPeer()
            } else {
                setStatus("Status: disabled")
            }
        }
        // Private upload and share-to-library exclude each other; unchecking the library switch
        // here fires its listener with false, which does nothing.
        binding.privateUploadSwitch.setOnCheckedChangeListener { _, isPrivate ->
            if (isPrivate && binding.shareToLibrarySwitch.isChecked) {
                binding.shareToLibrarySwitch.isChecked = false
            }
            // The library switch and title field stay usable only for non-private uploads on an
            // enabled node.
            binding.shareToLibrarySwitch.isEnabled = !isPrivate && binding.ipfsEnabledSwitch.isChecked
            binding.shareTitleInput.isEnabled = !isPrivate && binding.ipfsEnabledSwitch.isChecked
        }
        binding.shareToLibrarySwitch.setOnCheckedChangeListener { _, shareEnabled ->
            if (shareEnabled && binding.privateUploadSwitch.isChecked) {
                // This fires the private switch listener with false, which re-enables the library
                // switch and title field.
                binding.privateUploadSwitch.isChecked = false
            }
        }

        binding.saveIpfsConfigButton.setOnClickListener {
            saveConfigFromUi()
            Toast.makeText(requireContext(), "IPFS config saved", Toast.LENGTH_SHORT).show()
        }
        binding.toggleAdvancedButton.setOnClickListener {
            setAdvancedVisible(!advancedVisible)
        }
        // Cross-device mode is stored at once, and the peer is re-initialised so it picks up the
        // new mode.
        binding.ipfsSharedModeSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.setCrossDeviceModeEnabled(checked)
            if (binding.ipfsEnabledSwitch.isChecked) {
                autoInitPeer()
            }
        }
        binding.saveSharedSecretButton.setOnClickListener {
            // The secret is trimmed, and a blank one is rejected before anything is stored.
            val secret = binding.ipfsSharedSecretInput.text?.toString().orEmpty().trim()
            if (secret.isBlank()) {
                Toast.makeText(requireContext(), "Enter an override secret first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sharedSecretStore.putPassphrase(secret)
            // The field is emptied once the secret is stored, so the secret does not stay on
            // screen.
            binding.ipfsSharedSecretInput.text?.clear()
            Toast.makeText(requireContext(), "Manual override set", Toast.LENGTH_SHORT).show()
            // Re-init happens only when the node is enabled and cross-device mode is on.
            if (binding.ipfsEnabledSwitch.isChecked && binding.ipfsSharedModeSwitch.isChecked) {
                autoInitPeer()
            }
        }
        binding.clearSharedSecretButton.setOnClickListener {
            // Unlike saving a secret, clearing it does not re-initialise the peer.
            sharedSecretStore.clear()
            binding.ipfsSharedSecretInput.text?.clear()
            Toast.makeText(requireContext(), "Manual override cleared", Toast.LENGTH_SHORT).show()
        }
        binding.openIpfsLibraryButton.setOnClickListener {
            val fm = parentFragmentManager
            // An overlay found by its tag is shown again instead of adding a second copy.
            val existing = fm.findFragmentByTag("ipfs_library_overlay")
            if (existing != null) {
                // hide keeps this fragment and its view in place; popping the back stack entry
                // reverses the transaction and shows this fragment again.
                fm.beginTransaction()
                    .hide(this)
                    .show(existing)
                    .addToBackStack("ipfs_library")
                    .commit()
            } else {
                fm.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, IpfsLibraryFragment(), "ipfs_library_overlay")
                    .addToBackStack("ipfs_library")
                    .commit()
            }
        }

        // Manual init skips the bootstrap endpoint lookup that autoInitPeer does.
        binding.initPeerButton.setOnClickListener {
            runAction {
                val peer = node.initPeerAsync()
                renderPeerStatus(peer)
            }
        }

        binding.addToIpfsButton.setOnClickListener {
            // The text is not trimmed; it is only checked for being blank, so surrounding
            // whitespace is uploaded.
            val plaintext = binding.addPlaintextInput.text?.toString() ?: ""
            if (plaintext.isBlank()) {
                Toast.makeText(requireContext(), "Enter content to add first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            runAction {
                // Both switches are read when the action runs, not when the button is pressed.
                val isPrivateUpload = binding.privateUploadSwitch.isChecked
                val shareToLibrary = binding.shareToLibrarySwitch.isChecked
                val result = if (!isPrivateUpload) {
                    val added = node.addEncryptedTextAsync(
                        text = plaintext,
                        forceSharedMode = shareToLibrary
                    )
                    // A non-private upload drops the previous private link and turns off the copy
                    // and share buttons.
                    latestPrivateShareLink = null
                    binding.copyPrivateLinkButton.isEnabled = false
                    binding.sharePrivateLinkButton.isEnabled = false
                    added
                } else {
                    // Each private upload gets a fresh key. The link built from the CID and this
                    // key is enough to decrypt the content.
                    val uploadKey = IpfsPrivateShareCodec.generatePerUploadKey()
                    val added = node.addEncryptedTextAsync(
                        text = plaintext,
                        forceSharedMode = true,
                        sharedSecretOverride = uploadKey
                    )
                    // A link to content that stayed on this device could not be opened by anyone else.
                    check(added.remoteSynced) { "Private link requires successful remote publish. Check IPFS API endpoint." }
                    val payload = IpfsPrivateSharePayload(cid = added.cid, key = uploadKey)
                    latestPrivateShareLink = IpfsPrivateShareCodec.buildLink(payload)
                    binding.copyPrivateLinkButton.isEnabled = true
                    binding.sharePrivateLinkButton.isEnabled = true
                    added
                }
                // The encrypted upload has already happened when this check runs. A failed remote
                // sync throws IllegalStateException, which runAction shows as "Status: error -
                // Share requires successful remote publish. ...".
                if (shareToLibrary && !isPrivateUpload) {
                    check(result.remoteSynced) {
                        "Share requires successful remote publish. Check IPFS API endpoint."
                    }
                    // The title may be an empty string; it is passed on as is.
                    val title = binding.shareTitleInput.text?.toString()?.trim().orEmpty()
                    node.publishSharedLibraryEntry(
                        cid = result.cid,
                        title = title,
                        sizeBytes = result.encryptedSizeBytes.toLong()
                    )
                }
                binding.addResultCidText.text =
                    if (isPrivateUpload) {
                        "CID: ${result.cid}\nEncrypted bytes: ${result.encryptedSizeBytes}\nRemote sync: ${
                            if (result.remoteSynced) "ok" else "local-only"
                        }\nPrivate link: ${latestPrivateShareLink.orEmpty()}"
                    } else {
                        "CID: ${result.cid}\nEncrypted bytes: ${result.encryptedSizeBytes}\nRemote sync: ${
                            if (result.remoteSynced) "ok" else "local-only"
                        }"
                    }
                // The new CID is placed in the retrieve field so it can be fetched straight away.
                binding.retrieveCidInput.setText(result.cid)
                if (shareToLibrary && !isPrivateUpload) {
                    binding.shareTitleInput.text?.clear()
                }
                setStatus(
                    if (isPrivateUpload) {
                        "Status: private upload complete"
                    } else if (shareToLibrary) {
                        "Status: upload complete + shared to library"
                    } else {
                        "Status: upload complete"
                    }
                )
            }
        }

        binding.retrieveFromIpfsButton.setOnClickListener {
            // The CID is trimmed, and a blank one is rejected with a toast.
            val cid = binding.retrieveCidInput.text?.toString().orEmpty().trim()
            if (cid.isBlank()) {
                Toast.makeText(requireContext(), "Enter a CID first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            runAction {
                // No override is passed, so decryption uses the node's own key setup, unlike
                // openPrivateLink.
                val decrypted = node.getDecryptedAsync(cid)
                binding.retrieveResultText.text = "Output:\n${renderDecryptedOutput(decrypted)}"
                setStatus("Status: retrieval complete (${decrypted.size} bytes)")
            }
        }

        binding.copyPrivateLinkButton.setOnClickListener {
            // latestPrivateShareLink is checked again here even though the button should be
            // disabled while there is no link.
            val link = latestPrivateShareLink.orEmpty()
            if (link.isBlank()) {
                Toast.makeText(requireContext(), "No private link yet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("GhostNexus Private IPFS Link", link))
            Toast.makeText(requireContext(), "Private link copied", Toast.LENGTH_SHORT).show()
        }

        binding.sharePrivateLinkButton.setOnClickListener {
            val link = latestPrivateShareLink.orEmpty()
            if (link.isBlank()) {
                Toast.makeText(requireContext(), "No private link yet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // If the link parses, the message carries both the link and the app link built from
            // it; if parsing throws, only the raw link is sent.
            val shareBody = runCatching {
                val parsed = IpfsPrivateShareCodec.parseFromInput(link)
                "Open link:\n$link\n\nApp fallback:\n${IpfsPrivateShareCodec.buildAppLink(parsed)}"
            }.getOrElse { link }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareBody)
                putExtra(Intent.EXTRA_SUBJECT, "GhostNexus Private IPFS Link")
            }
            // The chooser lets the user pick which app receives the shared text.
            startActivity(Intent.createChooser(send, "Share private link"))
        }

        binding.openPrivateLinkButton.setOnClickListener {
            openPrivateLink(binding.privateLinkInput.text?.toString().orEmpty())
        }
        // Posted so that the pending link opens only after this method has wired every listener
        // and the view is attached.
        view.post { consumePendingPrivateLink() }
    }

    override fun onDestroyView() {
        // The job is cancelled before the binding is nulled. runAction's catch and finally skip UI
        // work once the job is inactive, so a cancelled job does not touch the null binding.
        activeJob?.cancel()
        activeJob = null
        // This is also called in onPause; it does nothing when the receiver field is already null.
        unregisterKeyringReceiver()
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause, when the binding exists
        // for its callback.
        registerKeyringReceiver()
    }

    override fun onPause() {
        unregisterKeyringReceiver()
        super.onPause()
    }

    /**
     * Fills the UI from stored config each time a view is created. Private upload, library sharing
     * and the link buttons always start off, because latestPrivateShareLink does not survive into
     * the controls.
     */
    private fun loadConfigIntoUi() {
        val config = prefs.getConfig()
        binding.ipfsEnabledSwitch.isChecked = config.enabled
        binding.ipfsSharedModeSwitch.isChecked = config.crossDeviceModeEnabled
        binding.ipfsApiEndpointInput.setText(config.apiEndpoint)
        binding.ipfsGatewayInput.setText(config.gatewayBase)
        binding.privateUploadSwitch.isChecked = false
        binding.shareToLibrarySwitch.isChecked = false
        binding.copyPrivateLinkButton.isEnabled = false
        binding.sharePrivateLinkButton.isEnabled = false
        updateEnabledState(config.enabled)
        // When the node is enabled, autoInitPeer's result later replaces this status line.
        setStatus("Status: ${if (config.enabled) "enabled" else "disabled"}")
        if (config.enabled) {
            autoInitPeer()
        }
        setAdvancedVisible(false)
    }

    /**
     * Writes the fields to prefs, then reads the config back so the fields show the stored values
     * rather than the raw input.
     */
    private fun saveConfigFromUi() {
        prefs.setCrossDeviceModeEnabled(binding.ipfsSharedModeSwitch.isChecked)
        prefs.setApiEndpoint(binding.ipfsApiEndpointInput.text?.toString().orEmpty())
        prefs.setGatewayBase(binding.ipfsGatewayInput.text?.toString().orEmpty())
        val config = prefs.getConfig()
        binding.ipfsSharedModeSwitch.isChecked = config.crossDeviceModeEnabled
        binding.ipfsApiEndpointInput.setText(config.apiEndpoint)
        binding.ipfsGatewayInput.setText(config.gatewayBase)
    }

    /**
     * Every network action goes through here, and it returns early with a toast while the node is
     * disabled.
     */
    private fun runAction(action: suspend () -> Unit) {
        if (!binding.ipfsEnabledSwitch.isChecked) {
            Toast.makeText(
                requireContext(),
                "Enable experimental IPFS first",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The config is saved first so the action uses the endpoint and gateway currently typed.
        saveConfigFromUi()
        // A cancelled job leaves the busy state to the job that replaced it, or to the view's
        // teardown.
        activeJob?.cancel()
        // The buttons are disabled before the job starts; only the job that is still active
        // re-enables them in finally.
        setBusy(true)
        activeJob = lifecycleScope.launch {
            try {
                action()
            } catch (_: CancellationException) {
                // ignore
            } catch (error: Exception) {
                // A job replaced by a newer one or by the view's teardown reports nothing.
                if (!isActive) return@launch
                // A null or blank message falls back to the exception's class name; a bare
                // IllegalStateException gives "Status: error - IllegalStateException".
                val message = error.message?.trim().orEmpty().ifBlank { error::class.java.simpleName }
                setStatus("Status: error - $message")
                Toast.makeText(
                    requireContext(),
                    "IPFS error: $message",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                if (isActive) setBusy(false)
            }
        }
    }

    /**
     * Besides !busy, the library switch also needs the node enabled and private off, and the link
     * buttons need the node enabled and a stored link. After a private upload, setBusy(false)
     * therefore turns copy and share on.
     */
    private fun setBusy(busy: Boolean) {
        binding.initPeerButton.isEnabled = !busy
        binding.saveIpfsConfigButton.isEnabled = !busy
        binding.addToIpfsButton.isEnabled = !busy
        binding.retrieveFromIpfsButton.isEnabled = !busy
        binding.openPrivateLinkButton.isEnabled = !busy
        binding.openIpfsLibraryButton.isEnabled = !busy
        binding.saveSharedSecretButton.isEnabled = !busy
        binding.clearSharedSecretButton.isEnabled = !busy
        binding.toggleAdvancedButton.isEnabled = !busy
        binding.privateUploadSwitch.isEnabled = !busy
        binding.shareToLibrarySwitch.isEnabled =
            !busy && binding.ipfsEnabledSwitch.isChecked && !binding.privateUploadSwitch.isChecked
        val hasPrivateLink = !latestPrivateShareLink.isNullOrBlank()
        binding.copyPrivateLinkButton.isEnabled = !busy && binding.ipfsEnabledSwitch.isChecked && hasPrivateLink
        binding.sharePrivateLinkButton.isEnabled = !busy && binding.ipfsEnabledSwitch.isChecked && hasPrivateLink
    }

    private fun setStatus(text: String) {
        binding.ipfsStatusText.text = text
    }

    /**
     * Before init, fills a blank API endpoint from the backend's suggestion.
     */
    private fun autoInitPeer() {
        runAction {
            ensureApiEndpointFromBootstrapIfMissing()
            val peer = node.initPeerAsync()
            renderPeerStatus(peer)
        }
    }

    private fun renderPeerStatus(peer: IpfsPeerInfo) {
        val endpoint = binding.ipfsApiEndpointInput.text?.toString().orEmpty().trim()
        // A live remote connection wins. Otherwise a blank endpoint field and an unreachable
        // endpoint are reported differently, as the two labels show.
        val statusLabel = when {
            peer.remoteConnected -> "online (ipfs relay connected)"
            endpoint.isBlank() -> "local-only (backend bootstrap has no ipfs_api_endpoint)"
            else -> "local-only (remote endpoint unreachable)"
        }
        setStatus(
            "Status: $statusLabel" +
                "\nID: ${peer.peerId}" +
                "\nAgent: ${peer.agentVersion ?: "--"}" +
                "\nProtocol: ${peer.protocolVersion ?: "--"}" +
                "\nManual override: ${if (sharedSecretStore.isConfigured) "set" else "none"}"
        )
    }

    /**
     * Acts only when the endpoint field is blank and the suggestion is not blank; the suggestion
     * is written to both prefs and the field, since runAction saved the config before this ran.
     */
    private suspend fun ensureApiEndpointFromBootstrapIfMissing() {
        val currentEndpoint = binding.ipfsApiEndpointInput.text?.toString().orEmpty().trim()
        if (currentEndpoint.isNotBlank()) return

        val suggested = node.fetchSuggestedApiEndpoint().orEmpty().trim()
        if (suggested.isBlank()) return

        prefs.setApiEndpoint(suggested)
        binding.ipfsApiEndpointInput.setText(suggested)
    }

    /**
     * Enables or disables every control to match the node state. The library switch and title also
     * need private upload off, and the link buttons also need a stored link.
     */
    private fun updateEnabledState(enabled: Boolean) {
        binding.ipfsSharedModeSwitch.isEnabled = enabled
        binding.ipfsSharedSecretInput.isEnabled = enabled
        binding.saveSharedSecretButton.isEnabled = enabled
        binding.clearSharedSecretButton.isEnabled = enabled
        binding.openIpfsLibraryButton.isEnabled = enabled
        binding.toggleAdvancedButton.isEnabled = enabled
        binding.ipfsApiEndpointInput.isEnabled = enabled
        binding.ipfsGatewayInput.isEnabled = enabled
        binding.saveIpfsConfigButton.isEnabled = enabled
        binding.initPeerButton.isEnabled = enabled
        binding.addPlaintextInput.isEnabled = enabled
        binding.privateUploadSwitch.isEnabled = enabled
        binding.shareToLibrarySwitch.isEnabled = enabled && !binding.privateUploadSwitch.isChecked
        binding.shareTitleInput.isEnabled = enabled && !binding.privateUploadSwitch.isChecked
        binding.addToIpfsButton.isEnabled = enabled
        binding.retrieveCidInput.isEnabled = enabled
        binding.retrieveFromIpfsButton.isEnabled = enabled
        val hasPrivateLink = !latestPrivateShareLink.isNullOrBlank()
        binding.copyPrivateLinkButton.isEnabled = enabled && hasPrivateLink
        binding.sharePrivateLinkButton.isEnabled = enabled && hasPrivateLink
        binding.privateLinkInput.isEnabled = enabled
        binding.openPrivateLinkButton.isEnabled = enabled
    }

    /**
     * Stores the flag so the toggle button can flip it, and updates the container's visibility and
     * the button label together.
     */
    private fun setAdvancedVisible(visible: Boolean) {
        advancedVisible = visible
        binding.advancedSettingsContainer.visibility = if (visible) View.VISIBLE else View.GONE
        binding.toggleAdvancedButton.text = if (visible) "Hide Advanced" else "Show Advanced"
    }

    private fun renderDecryptedOutput(bytes: ByteArray): String {
        // Bytes that are not valid UTF-8 decode to U+FFFD, which falls outside the printable range
        // below, so they are shown as binary.
        val utf8 = String(bytes, Charsets.UTF_8)
        // Anything outside printable ASCII (besides common whitespace) is shown as Base64
        val looksBinary = utf8.any { ch ->
            (ch.code < 0x20 || ch.code >= 0x7f) && ch != '\n' && ch != '\r' && ch != '\t'
        }
        return if (!looksBinary) {
            utf8
        } else {
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            "Binary payload (${bytes.size} bytes)\nBase64: $base64"
        }
    }

    private fun registerKeyringReceiver() {
        // Does nothing if a receiver is already registered or the fragment is not attached.
        if (keyringReceiver != null || !isAdded) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != "com.sr.ghostnexus.IPFS_KEYRING_CHANGED") return
                // The peer is re-initialised for a keyring change only while the node and
                // cross-device mode are both on.
                if (!binding.ipfsEnabledSwitch.isChecked || !binding.ipfsSharedModeSwitch.isChecked) return
                autoInitPeer()
            }
        }
        keyringReceiver = receiver
        val filter = IntentFilter("com.sr.ghostnexus.IPFS_KEYRING_CHANGED")
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            requireContext().registerReceiver(receiver, filter)
        }
    }

    private fun unregisterKeyringReceiver() {
        val receiver = keyringReceiver ?: return
        // runCatching swallows a failed unregister, and the field is cleared either way so the
        // next register can proceed.
        runCatching { requireContext().unregisterReceiver(receiver) }
        keyringReceiver = null
    }

    private fun consumePendingPrivateLink() {
        val link = pendingPrivateLink ?: return
        // The pending link is cleared before opening, so a second posted call finds nothing.
        pendingPrivateLink = null
        // The link is put into the input so the user can see what was opened.
        binding.privateLinkInput.setText(link)
        openPrivateLink(link)
    }

    private fun openPrivateLink(rawInput: String) {
        // A link that fails to parse shows a toast with the parser's message and starts no job.
        val parsed = runCatching { IpfsPrivateShareCodec.parseFromInput(rawInput) }.getOrElse { error ->
            Toast.makeText(
                requireContext(),
                "Invalid private link: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (!binding.ipfsEnabledSwitch.isChecked) {
            // Checking the switch fires its listener, which stores the flag and launches
            // autoInitPeer; the runAction below then cancels that init job and runs the decrypt.
            binding.ipfsEnabledSwitch.isChecked = true
        }

        runAction {
            // The key carried in the link overrides the node's own secret for this one fetch.
            val decrypted = node.getDecryptedAsync(
                cid = parsed.cid,
                sharedSecretOverride = parsed.key
            )
            binding.retrieveCidInput.setText(parsed.cid)
            binding.retrieveResultText.text = "Output:\n${renderDecryptedOutput(decrypted)}"
            setStatus("Status: private link opened (${decrypted.size} bytes)")
        }
    }

    /**
     * Lets a caller open a link in a fragment that is already showing. A blank link clears the
     * pending value, and nothing is posted while there is no view.
     */
    fun queuePrivateLinkOpen(link: String) {
        pendingPrivateLink = link.trim().takeIf { it.isNotBlank() }
        view?.post { consumePendingPrivateLink() }
    }

    companion object {
        /**
         * Argument key under which newInstance stores the link and onViewCreated reads it.
         */
        private const val ARG_PRIVATE_LINK = "arg_private_link"

        /**
         * A null or blank link leaves the arguments bundle empty, so onViewCreated finds no
         * pending link.
         */
        fun newInstance(privateLink: String? = null): IpfsFragment {
            return IpfsFragment().apply {
                arguments = Bundle().apply {
                    privateLink?.takeIf { it.isNotBlank() }?.let { putString(ARG_PRIVATE_LINK, it) }
                }
            }
        }
    }
}
