/*
 * Lists the entries of a shared encrypted IPFS library and opens any one of them, decrypting its
 * payload and showing it in a dialog. The node is built when the view is created, and the list
 * loads at once and again on each refresh click. Loading and opening both run as coroutines in
 * lifecycleScope and share the single activeJob slot, so starting either cancels whatever was
 * running, and destroying the view cancels it too. While a job runs, setBusy disables the refresh
 * and close buttons; only a job still active when it ends enables them again.
 */
package com.sr.ghostnexus.ui

import android.app.AlertDialog
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.sr.ghostnexus.R
import com.sr.ghostnexus.ipfs.EncryptedIpfsNode
import com.sr.ghostnexus.ipfs.IpfsLibraryEntry
import com.sr.ghostnexus.ipfs.IpfsNodePrefs
import com.sr.ghostnexus.ipfs.IpfsSharedSecretStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IpfsLibraryFragment : Fragment() {

    private lateinit var node: EncryptedIpfsNode
    private lateinit var refreshButton: Button
    private lateinit var closeButton: Button
    private lateinit var statusText: TextView
    private lateinit var itemsContainer: LinearLayout

    /**
     * Holds the one running load or open job. Each new request cancels it before replacing it, so
     * the status text and rows always reflect the latest request.
     */
    private var activeJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_ipfs_library, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh node, with its own prefs and secret store, is built each time the view is
        // created, using the current context.
        node = EncryptedIpfsNode(
            context = requireContext(),
            prefs = IpfsNodePrefs(requireContext()),
            sharedSecretStore = IpfsSharedSecretStore(requireContext())
        )

        refreshButton = view.findViewById(R.id.refreshLibraryButton)
        closeButton = view.findViewById(R.id.closeLibraryButton)
        statusText = view.findViewById(R.id.libraryStatusText)
        itemsContainer = view.findViewById(R.id.libraryItemsContainer)

        refreshButton.setOnClickListener { refreshLibrary() }
        closeButton.setOnClickListener { parentFragmentManager.popBackStack() }

        // Loads the list straight away so the screen fills without a click.
        refreshLibrary()
    }

    override fun onDestroyView() {
        // lifecycleScope follows the fragment, not its view. Without this cancel, a job could
        // outlive the view and write to widgets that are gone.
        activeJob?.cancel()
        activeJob = null
        super.onDestroyView()
    }

    private fun refreshLibrary() {
        // Cancelling first matters because row and open-button clicks stay enabled while busy, so
        // a load can replace an open that is still running, and the reverse.
        activeJob?.cancel()
        setBusy(true)
        statusText.text = "Status: loading shared library..."

        activeJob = lifecycleScope.launch {
            try {
                val items = node.fetchSharedLibrary()
                renderItems(items)
                statusText.text = "Status: loaded ${items.size} item(s)"
            } catch (e: Exception) {
                // A job replaced by a newer one or by the view's teardown reports nothing.
                if (!isActive) return@launch
                // A missing or blank message falls back to the exception's simple class name. For
                // example, an IOException without a message shows as "IOException".
                val message = e.message?.trim().orEmpty().ifBlank { e.javaClass.simpleName }
                statusText.text = "Status: error - $message"
                Toast.makeText(requireContext(), "Library error: $message", Toast.LENGTH_LONG).show()
                // On failure the old rows are cleared, and the empty placeholder takes their place
                // instead of stale entries.
                renderItems(emptyList())
            } finally {
                // Runs on success and failure; a cancelled job leaves the buttons to the job that
                // replaced it.
                if (isActive) setBusy(false)
            }
        }
    }

    private fun renderItems(items: List<IpfsLibraryEntry>) {
        // Every render starts from an empty container, so rows never pile up across refreshes.
        itemsContainer.removeAllViews()
        if (items.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = "No shared items available."
                setTextColor(0xFFA0A0A0.toInt())
                textSize = 12f
            }
            itemsContainer.addView(empty)
            return
        }

        for (item in items) {
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 16, 16, 16)
                setBackgroundResource(R.drawable.neon_border)
            }

            val title = TextView(requireContext()).apply {
                // Missing title, size or creation time show as "Untitled" or "--" rather than
                // failing.
                text = item.title ?: "Untitled"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
            }
            val cid = TextView(requireContext()).apply {
                text = "CID: ${item.cid}"
                setTextColor(0xFFA0A0A0.toInt())
                textSize = 12f
                setPadding(0, 6, 0, 0)
            }
            val meta = TextView(requireContext()).apply {
                val size = item.sizeBytes?.let { "$it bytes" } ?: "--"
                val created = item.createdAt ?: "--"
                text = "Size: $size  |  Created: $created"
                setTextColor(0xFF7D7D7D.toInt())
                textSize = 11f
                setPadding(0, 4, 0, 0)
            }
            val openButton = Button(requireContext()).apply {
                text = "Open + Decrypt"
                setOnClickListener { openLibraryItem(item) }
            }

            row.addView(title)
            row.addView(cid)
            row.addView(meta)
            row.addView(openButton)
            // Tapping the row or its button starts the same open, which also cancels any running
            // job.
            row.setOnClickListener { openLibraryItem(item) }

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 10 }
            itemsContainer.addView(row, lp)
        }
    }

    private fun setBusy(busy: Boolean) {
        refreshButton.isEnabled = !busy
        closeButton.isEnabled = !busy
    }

    private fun openLibraryItem(item: IpfsLibraryEntry) {
        activeJob?.cancel()
        setBusy(true)
        // Only the first 16 characters of the CID are shown, to keep the status line short.
        statusText.text = "Status: opening ${item.cid.take(16)}..."

        activeJob = lifecycleScope.launch {
            try {
                val bytes = node.getDecryptedAsync(item.cid)
                statusText.text = "Status: opened ${item.cid.take(16)}... (${bytes.size} bytes)"
                showPayloadDialog(item, bytes)
            } catch (e: Exception) {
                // A job replaced by a newer one or by the view's teardown reports nothing.
                if (!isActive) return@launch
                var message = e.message?.trim().orEmpty().ifBlank { e.javaClass.simpleName }
                // The device-key failure is recognised by a case-insensitive substring of the
                // message. Any other wording falls through and is shown raw.
                if (message.contains("cannot be decrypted on this device key", ignoreCase = true)) {
                    message = "This item was uploaded with device-local encryption and cannot be opened by other devices."
                }
                statusText.text = "Status: error - $message"
                Toast.makeText(requireContext(), "Open failed: $message", Toast.LENGTH_LONG).show()
            } finally {
                if (isActive) setBusy(false)
            }
        }
    }

    private fun showPayloadDialog(item: IpfsLibraryEntry, bytes: ByteArray) {
        // Without a title, the dialog uses the first 18 characters of the CID.
        val title = item.title ?: item.cid.take(18)
        val body = renderPayload(bytes)
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("Close", null)
            .show()
    }

    private fun renderPayload(bytes: ByteArray): String {
        // UTF-8 decoding turns invalid byte sequences into U+FFFD, which lies outside 32..126. So
        // non-UTF-8 data, and also accented UTF-8 text, takes the Base64 branch.
        val text = bytes.toString(Charsets.UTF_8)
        // Anything outside printable ASCII plus common whitespace is shown as Base64
        val printableOnly = text.all { ch -> ch == '\n' || ch == '\r' || ch == '\t' || ch.code in 32..126 }
        if (!printableOnly) {
            var b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The limit counts Base64 characters, not bytes: 4000 characters cover the first 3000
            // payload bytes.
            if (b64.length > MAX_PREVIEW_CHARS) {
                b64 = b64.take(MAX_PREVIEW_CHARS) + "...truncated..."
            }
            return "Binary payload (${bytes.size} bytes)\nBase64 preview:\n$b64"
        }

        // Every character here is ASCII, so characters equal bytes. A 5000-byte text shows its
        // first 4000 characters followed by the marker.
        return if (text.length > MAX_PREVIEW_CHARS) {
            text.take(MAX_PREVIEW_CHARS) + "\n\n...truncated..."
        } else {
            text
        }
    }

    companion object {
        /**
         * Applies to both the text and the Base64 preview.
         */
        private const val MAX_PREVIEW_CHARS = 4000
    }
}
