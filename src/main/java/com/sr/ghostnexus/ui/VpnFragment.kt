/*
 * Drives the screen that imports WireGuard configs, lists the stored tunnels with live traffic and
 * brings them up or down through the shared manager, while keeping the user's DNS, blocker,
 * auto-connect, auto-reconnect and shuffle choices in the "vpn_security" preferences.
 * onViewCreated wires every control and restores saved state. onStart then runs two coroutine
 * loops: every 1.5 s refreshList rebuilds the list and, from the same snapshot, the totals,
 * warnings and auto-reconnect check; every 10 s maybeShuffleSwitch may rotate to the next selected
 * tunnel. Connect, disconnect, delete and shuffle work runs on Dispatchers.IO and hops back to
 * Main for UI, and buildConfigForConnect rewrites the config's DNS line before every bring-up. The
 * reconnectInFlight and shuffleInProgress flags keep the connect, reconnect and shuffle paths from
 * fighting over the active tunnel.
 */
package com.sr.ghostnexus.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.adapter.VpnTunnelAdapter
import com.sr.ghostnexus.adapter.VpnTunnelUi
import com.sr.ghostnexus.databinding.FragmentVpnBinding
import com.sr.ghostnexus.vpn.WireGuardManager
import com.sr.ghostnexus.vpn.WireGuardStorage
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet6Address
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnFragment : Fragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws if it is read outside that window, for example from a coroutine that finishes after
     * the view is gone.
     */
    private var _binding: FragmentVpnBinding? = null
    private val binding get() = _binding!!

    /**
     * storage, manager and prefs are assigned in onViewCreated, before any listener or loop can
     * run; reading manager from outside before that throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: WireGuardStorage
    lateinit var manager: WireGuardManager
    private lateinit var prefs: SharedPreferences
    /**
     * Job handles let onStop cancel the loops, and let a restart cancel an old loop before
     * launching a new one so only one of each runs.
     */
    private var statsJob: Job? = null
    private var shuffleJob: Job? = null
    /**
     * The previous traffic sample used by updateTotals; a lastStatsTime of zero means no sample
     * has been taken yet, and the next call only seeds these fields.
     */
    private var lastStatsTime: Long = 0
    private var lastTotalRx: Long = 0
    private var lastTotalTx: Long = 0
    /**
     * Time of the last sample whose byte count grew; buildLatencyLine measures idle time from it.
     */
    private var lastActivityTime: Long = 0
    /**
     * Throttles maybeAutoReconnect to at most one attempt per 5 seconds.
     */
    private var lastReconnectAttempt: Long = 0
    /**
     * True while a connect, disconnect or auto-reconnect coroutine runs; maybeAutoReconnect does
     * not start another attempt while it is set.
     */
    private var reconnectInFlight: Boolean = false
    /**
     * Zero means the shuffle clock has not started; the first eligible shuffle tick only records
     * the time, and later ticks compare against it.
     */
    private var lastShuffleSwitchMs: Long = 0
    /**
     * The non-cancelable progress dialog shown while a shuffle switch runs; hideShuffleOverlay
     * dismisses and clears it.
     */
    private var shuffleOverlay: AlertDialog? = null
    /**
     * Tunnel waiting for the system VPN consent dialog; vpnPermissionLauncher consumes it and
     * connects on approval.
     */
    var pendingConnectName: String? = null
    /**
     * Set on Main before a shuffle coroutine launches and cleared in its finally block; both the
     * shuffle loop and auto-reconnect back off while it is true.
     */
    private var shuffleInProgress: Boolean = false

    /**
     * Display name to DNS server list. The name is what gets stored under KEY_BLOCKER_PROVIDER,
     * the list order is the picker order, and the first entry's name must equal
     * DEFAULT_BLOCKER_PROVIDER for the fallbacks in buildConfigForConnect and the picker to agree.
     */
    private val blockerProviders = listOf(
        "Quad9 (Secure)" to listOf("9.9.9.9", "149.112.112.112"),
        "AdGuard" to listOf("94.140.14.14", "94.140.15.15"),
        "AdGuard Family" to listOf("94.140.14.15", "94.140.15.16"),
        "AdGuard DNS (Malware)" to listOf("94.140.14.140", "94.140.15.141"),
        "CleanBrowsing (Security)" to listOf("185.228.168.9", "185.228.169.9")
    )

    /**
     * Result launchers have to be registered while the fragment is created, which is why both are
     * property initializers. A null uri means the picker was cancelled, and nothing is imported.
     */
    private val configPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            importConfig(uri)
        }
    }

    /**
     * Handles the result of the system VPN consent screen. The pending name is cleared before the
     * result is checked, so a denied or cancelled consent cannot leave a stale name that a later
     * approval would connect.
     */
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pending = pendingConnectName
        pendingConnectName = null
        if (pending != null && result.resultCode == Activity.RESULT_OK) {
            connectTunnel(pending)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root is inflated with attachToParent false because the fragment manager attaches it
        // to the container.
        _binding = FragmentVpnBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        storage = WireGuardStorage(requireContext())
        manager = WireGuardManager.getInstance(requireContext())
        // Every setting on this screen lives in this one private preferences file, under the keys
        // in the companion object.
        prefs = requireContext().getSharedPreferences("vpn_security", Context.MODE_PRIVATE)

        binding.importConfigButton.setOnClickListener {
            configPicker.launch(arrayOf(
                "application/zip",
                "application/octet-stream",
                "text/plain",
                "text/*",
                "*/*"
            ))
        }

        binding.openVpnSettingsButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }

        // The app cannot set the kill switch itself: any tap shows the help dialog, and
        // updateKillSwitchStatus snaps the toggle back to what the system settings report.
        binding.killSwitchToggle.setOnCheckedChangeListener { _, _ ->
            showKillSwitchHelp()
            updateKillSwitchStatus()
        }

        // Persists the switch and shows or hides the server input; the text itself is saved
        // separately by the watcher below on every edit.
        binding.customDnsSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(KEY_CUSTOM_DNS_ENABLED, isChecked).apply()
            binding.customDnsLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        binding.customDnsInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Saved trimmed on each keystroke; a cleared field stores an empty string, which
                // validateCustomDnsOrFail rejects at connect time while custom DNS is on.
                val value = s?.toString()?.trim().orEmpty()
                prefs.edit().putString(KEY_CUSTOM_DNS_VALUE, value).apply()
            }
        })

        // Switching the blocker off writes nothing here; confirmDisableBlocker either stores false
        // or puts the switch back on. Switching it on stores true, refreshes the blocker UI (which
        // forces custom DNS off) and may show the one-time Private DNS prompt.
        binding.blockerSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                confirmDisableBlocker()
                return@setOnCheckedChangeListener
            }
            prefs.edit().putBoolean(KEY_BLOCKER_ENABLED, true).apply()
            updateBlockerUi()
            maybePromptPrivateDns()
        }

        binding.blockerProviderRow.setOnClickListener { showBlockerProviderPicker() }

        binding.openPrivateDnsButton.setOnClickListener {
            // Private DNS settings exist only from Android 9 (P). The candidates are tried in
            // order and the first one that resolves to an activity is opened, falling back to
            // broader settings screens on devices that do not expose the Private DNS screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pm = requireContext().packageManager
                val candidates = listOf(
                    Intent("android.settings.PRIVATE_DNS_SETTINGS"),
                    Intent("android.settings.NETWORK_SETTINGS"),
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS)
                )
                val target = candidates.firstOrNull { it.resolveActivity(pm) != null }
                if (target != null) {
                    startActivity(target)
                    // Only a fallback screen was opened, so the toast tells the user where Private
                    // DNS lives.
                    if (target.action != "android.settings.PRIVATE_DNS_SETTINGS") {
                        Toast.makeText(requireContext(), "Open Private DNS from Network & Internet settings.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(requireContext(), "Private DNS settings not available on this device", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(requireContext(), "Private DNS requires Android 9+", Toast.LENGTH_SHORT).show()
            }
        }

        // Unchecking clears the auto-connect tunnel. Checking with none set adopts the last used
        // tunnel; with no last used tunnel it toasts and unchecks, which runs this listener again
        // with false and clears the already-empty setting.
        binding.autoConnectSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                storage.setAutoConnectTunnel(null)
            } else if (storage.getAutoConnectTunnel() == null) {
                val last = storage.getLastUsedTunnel()
                if (last != null) {
                    storage.setAutoConnectTunnel(last)
                } else {
                    Toast.makeText(requireContext(), "Enable auto-connect after connecting a tunnel once", Toast.LENGTH_SHORT).show()
                    binding.autoConnectSwitch.isChecked = false
                }
            }
        }

        binding.fastConnectButton.setOnClickListener {
            // Goes through connectTunnel, so custom DNS validation and the VPN consent flow apply
            // here as well.
            val last = storage.getLastUsedTunnel()
            if (last != null) {
                connectTunnel(last)
            } else {
                Toast.makeText(requireContext(), "No previous tunnel found", Toast.LENGTH_SHORT).show()
            }
        }

        binding.disconnectButton.setOnClickListener {
            // Acts only on the tunnel recorded as active in storage, not on whatever the backend
            // reports as running.
            val active = storage.getActiveTunnel()
            if (active != null) {
                disconnectTunnel(active)
            } else {
                Toast.makeText(requireContext(), "No active tunnel", Toast.LENGTH_SHORT).show()
            }
        }

        binding.tunnelRecycler.layoutManager = LinearLayoutManager(requireContext())
        // Toggle maps to connect or disconnect, long press to the delete confirmation, favorite to
        // a stored flag followed by a re-sort of the list, and shuffle selection to
        // handleShuffleSelection, which enforces the ten-tunnel cap.
        binding.tunnelRecycler.adapter = VpnTunnelAdapter(
            onToggle = { tunnel, isUp ->
                if (isUp) {
                    connectTunnel(tunnel.name)
                } else {
                    disconnectTunnel(tunnel.name)
                }
            },
            onLongPress = { tunnel ->
                confirmDeleteTunnel(tunnel.name)
            },
            onFavorite = { tunnel, isFavorite ->
                storage.setFavoriteTunnel(tunnel.name, isFavorite)
                refreshList()
            },
            onShuffle = { tunnel, isSelected ->
                handleShuffleSelection(tunnel.name, isSelected)
            }
        )

        binding.clearTunnelsButton.setOnClickListener {
            confirmClearAllTunnels()
        }

        binding.workProfileHelpButton.setOnClickListener {
            showWorkProfileHelp()
        }

        // Restoring the saved state runs the custom DNS switch listener and text watcher attached
        // above, which write back the same values they just read.
        val savedCustomDns = prefs.getBoolean(KEY_CUSTOM_DNS_ENABLED, false)
        binding.customDnsSwitch.isChecked = savedCustomDns
        binding.customDnsLayout.visibility = if (savedCustomDns) View.VISIBLE else View.GONE
        binding.customDnsInput.setText(prefs.getString(KEY_CUSTOM_DNS_VALUE, "") ?: "")

        // Seeds the blocker keys first so a fresh install starts with the blocker on and the
        // default provider stored. If setting the switch changes its state, its listener runs and
        // may show the one-time Private DNS prompt.
        initBlockerDefaults()
        binding.blockerSwitch.isChecked = prefs.getBoolean(KEY_BLOCKER_ENABLED, true)
        updateBlockerUi()

        // The saved state is applied before this listener is attached, so restoring it does not
        // write back; auto-reconnect defaults to on.
        binding.autoReconnectSwitch.isChecked = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        binding.autoReconnectSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(KEY_AUTO_RECONNECT, isChecked).apply()
        }

        // Restored before its listener is attached, like auto-reconnect, so reopening the screen
        // does not re-run the enable checks or prompts.
        binding.shuffleToggle.isChecked = prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)
        // Turning shuffle on needs at least one selected tunnel and a kill switch that is not
        // known to be off; UNKNOWN is allowed through. Each rejection unchecks the toggle, which
        // runs this listener again with false and stores shuffle as disabled.
        binding.shuffleToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (storage.getShuffleTunnels().isEmpty()) {
                    Toast.makeText(requireContext(), "Select tunnels to shuffle first", Toast.LENGTH_SHORT).show()
                    binding.shuffleToggle.isChecked = false
                    return@setOnCheckedChangeListener
                }
            }
            if (isChecked && getKillSwitchState() == KillSwitchState.DISABLED) {
                showShuffleKillSwitchPrompt()
                binding.shuffleToggle.isChecked = false
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                maybeWarnPrivateDns()
            }
            prefs.edit().putBoolean(KEY_SHUFFLE_ENABLED, isChecked).apply()
            updateShuffleUi()
        }

        binding.shuffleIntervalRow.setOnClickListener { showShuffleIntervalPicker() }

        // Paints the derived UI once before onStart starts the loops that keep it current.
        updateKillSwitchStatus()
        updateShuffleUi()
        updateShuffleWarning()
        refreshList()
    }

    override fun onStart() {
        super.onStart()
        // Both loops are bound to onStart and onStop, so they run only while the fragment is
        // visible.
        startStatsLoop()
        startShuffleLoop()
    }

    override fun onStop() {
        super.onStop()
        statsJob?.cancel()
        statsJob = null
        shuffleJob?.cancel()
        shuffleJob = null
    }

    private fun startStatsLoop() {
        // lifecycleScope dispatches on Main, so each pass of this loop, including the storage and
        // backend calls inside refreshList, runs on the main thread every 1.5 s.
        statsJob?.cancel()
        statsJob = lifecycleScope.launch {
            while (true) {
                refreshList()
                delay(1500)
            }
        }
    }

    /**
     * Builds one row per stored tunnel from a single snapshot of stored names and running names,
     * then sorts running tunnels first, then favorites, then shuffle-selected, then by
     * case-insensitive name; a stopped favorite "b" therefore sorts above a stopped plain "A". The
     * same running snapshot then feeds the totals, warnings and auto-reconnect, so all of them
     * agree for this tick.
     */
    fun refreshList() {
        val names = storage.listTunnelNames()
        val running = manager.backend.getRunningTunnelNames()

        val favorites = storage.getFavoriteTunnels()
        val shuffleSelected = storage.getShuffleTunnels()
        val items = names.map { name ->
            val isUp = running.contains(name)
            // Statistics are fetched per tunnel; any exception, such as for a tunnel that is down,
            // is shown as zero bytes.
            val stats = try {
                manager.getStatistics(name)
            } catch (e: Exception) {
                null
            }
            VpnTunnelUi(
                name = name,
                isUp = isUp,
                rxBytes = stats?.totalRx() ?: 0L,
                txBytes = stats?.totalTx() ?: 0L,
                isFavorite = favorites.contains(name),
                isShuffleSelected = shuffleSelected.contains(name)
            )
        }.sortedWith(
            compareByDescending<VpnTunnelUi> { it.isUp }
                .thenByDescending { it.isFavorite }
                .thenByDescending { it.isShuffleSelected }
                .thenBy { it.name.lowercase() }
        )

        // The as? cast yields null if no adapter of this type is set, and the list update is then
        // skipped.
        val adapter = binding.tunnelRecycler.adapter as? VpnTunnelAdapter
        adapter?.submitList(items)

        updateTotals(items)
        updateAutoConnectRow()
        updateKillSwitchStatus()
        updatePrivacyWarnings(running)
        // Auto-reconnect runs after the warnings so it sees the same running set the screen shows.
        maybeAutoReconnect(running)
        updateShuffleWarning()
    }

    private fun startShuffleLoop() {
        shuffleJob?.cancel()
        // The shuffle interval itself is checked inside maybeShuffleSwitch, so an actual switch
        // happens up to about 10 s after the interval has elapsed.
        shuffleJob = lifecycleScope.launch {
            while (true) {
                maybeShuffleSwitch()
                delay(10_000)
            }
        }
    }

    private fun updateShuffleUi() {
        val enabled = prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)
        // The interval row is visible only while shuffle is enabled; the label is refreshed either
        // way.
        binding.shuffleIntervalRow.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.shuffleIntervalValue.text = formatIntervalMinutes(getShuffleIntervalMinutes())
    }

    private fun updateShuffleWarning() {
        // Recomputed on every refresh tick; with shuffle off the warning box is simply hidden.
        if (!prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)) {
            binding.shuffleWarningContainer.visibility = View.GONE
            return
        }
        val killSwitch = getKillSwitchState()
        val dnsOk = isPrivateDnsQuad9Enabled()
        val warnings = mutableListOf<String>()

        when (killSwitch) {
            // UNKNOWN warns as well, because the kill switch state could not be read even though
            // shuffle allows it.
            KillSwitchState.DISABLED -> warnings.add("Enable Always-on VPN + Block without VPN to prevent handoff leaks.")
            KillSwitchState.UNKNOWN -> warnings.add("Kill switch status unavailable. Enable Always-on VPN + Block without VPN to prevent handoff leaks.")
            else -> Unit
        }

        if (!dnsOk) {
            warnings.add("Enable Private DNS and set it to dns.quad9.net for encrypted DNS during shuffle.")
        }

        if (warnings.isEmpty()) {
            binding.shuffleWarningContainer.visibility = View.GONE
        } else {
            // Formats a bullet list, so two warnings A and B become "- A\n- B".
            binding.shuffleWarningText.text = warnings.joinToString(separator = "\n- ", prefix = "- ")
            binding.shuffleWarningContainer.visibility = View.VISIBLE
        }

        // The click listener is reattached on every pass; it always opens the system VPN settings.
        binding.shuffleWarningButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
    }

    private fun formatIntervalMinutes(minutes: Int): String {
        // Labels match the picker's options; any other stored value falls back to minutes, so 7
        // shows as "7 min".
        return when (minutes) {
            1 -> "1 min"
            5 -> "5 min"
            15 -> "15 min"
            30 -> "30 min"
            60 -> "1 hour"
            300 -> "5 hours"
            1440 -> "1 day"
            else -> "$minutes min"
        }
    }

    private fun getShuffleIntervalMinutes(): Int {
        // Defaults to 15 and clamps to the picker's extremes, so a stored 0 reads as 1 and 2000 as
        // 1440.
        return prefs.getInt(KEY_SHUFFLE_INTERVAL_MIN, 15).coerceIn(1, 1440)
    }

    private fun showShuffleIntervalPicker() {
        // options and values are parallel arrays indexed by the dialog's choice. A stored value
        // that is not in values, such as 7, preselects the first option.
        val options = arrayOf("1 min", "5 min", "15 min", "30 min", "1 hour", "5 hours", "1 day")
        val values = intArrayOf(1, 5, 15, 30, 60, 300, 1440)
        val current = getShuffleIntervalMinutes()
        val checked = values.indexOf(current).takeIf { it >= 0 } ?: 0
        AlertDialog.Builder(requireContext())
            .setTitle("Shuffle interval")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                prefs.edit().putInt(KEY_SHUFFLE_INTERVAL_MIN, values[which]).apply()
                updateShuffleUi()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun handleShuffleSelection(name: String, selected: Boolean) {
        val current = storage.getShuffleTunnels().toMutableSet()
        // Adding an eleventh new tunnel is rejected, while reselecting a tunnel that is already in
        // the set, or deselecting one, always goes through.
        if (selected && current.size >= 10 && !current.contains(name)) {
            Toast.makeText(requireContext(), "Max 10 tunnels for shuffle", Toast.LENGTH_SHORT).show()
            return
        }
        storage.setShuffleTunnel(name, selected)
        if (prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)) {
            // Deselecting the last tunnel while shuffle is on turns shuffle off in both prefs and
            // the toggle, since maybeShuffleSwitch would otherwise have nothing to rotate through.
            if (storage.getShuffleTunnels().isEmpty()) {
                prefs.edit().putBoolean(KEY_SHUFFLE_ENABLED, false).apply()
                binding.shuffleToggle.isChecked = false
            }
        }
        updateShuffleUi()
        refreshList()
    }

    private fun maybeShuffleSwitch() {
        // Bails out unless shuffle is enabled, no switch is running, at least one tunnel is
        // selected and the kill switch is not known to be off.
        if (!prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)) return
        if (shuffleInProgress) return
        // Sorting gives a fixed rotation order independent of how storage returns the set.
        val selected = storage.getShuffleTunnels().sorted()
        if (selected.isEmpty()) return
        if (getKillSwitchState() == KillSwitchState.DISABLED) return

        // The interval converted to milliseconds, for example 15 minutes becomes 900,000 ms.
        val intervalMs = getShuffleIntervalMinutes() * 60_000L
        val now = System.currentTimeMillis()
        // The first eligible tick only starts the clock, so the first switch happens a full
        // interval after shuffle becomes eligible.
        if (lastShuffleSwitchMs == 0L) {
            lastShuffleSwitchMs = now
            return
        }
        if (now - lastShuffleSwitchMs < intervalMs) return

        val active = storage.getActiveTunnel()
        // Picks the tunnel after the active one, wrapping around. With selected [a, b, c] and
        // active c, idx is 2 and (2 + 1) % 3 gives index 0, so a is next; an active tunnel outside
        // the selection, or none, also gives a.
        val nextName = if (active != null && selected.contains(active)) {
            val idx = selected.indexOf(active)
            selected[(idx + 1) % selected.size]
        } else {
            selected.first()
        }

        // The flag and timestamp are set on Main before the coroutine starts, so the next tick and
        // auto-reconnect already see the switch as underway. The timestamp is stamped even if the
        // switch then fails, so a retry waits a full interval.
        shuffleInProgress = true
        lastShuffleSwitchMs = now
        showShuffleOverlay()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The old tunnel is taken down only when it differs from the next one; with a
                // single selected tunnel the same tunnel is brought up again with a freshly built
                // config.
                if (active != null && active != nextName) {
                    manager.setState(active, Tunnel.State.DOWN, null)
                }
                val config = buildConfigForConnect(nextName)
                manager.setState(nextName, Tunnel.State.UP, config)
                storage.setActiveTunnel(nextName)
            } catch (e: Exception) {
                Log.e("VpnFragment", "Shuffle switch failed", e)
            } finally {
                // Cleared before returning to Main, so the refresh that follows already sees the
                // switch as finished.
                shuffleInProgress = false
                withContext(Dispatchers.Main) { maybeShuffleSwitchRefresh() }
            }
        }
    }

    private fun updateTotals(items: List<VpnTunnelUi>) {
        // Sums the byte counters of every listed tunnel, stopped ones included, which show zero.
        val totalRx = items.sumOf { it.rxBytes }
        val totalTx = items.sumOf { it.txBytes }
        binding.totalTrafficText.text = "Total In: ${formatBytes(totalRx)} - Out: ${formatBytes(totalTx)}"

        val now = System.currentTimeMillis()
        // The first sample only seeds the baselines and puts a zero point on the chart, since a
        // rate needs two samples.
        if (lastStatsTime == 0L) {
            lastStatsTime = now
            lastTotalRx = totalRx
            lastTotalTx = totalTx
            lastActivityTime = now
            binding.bandwidthRateText.text = "Rate: 0 B/s"
            binding.latencyStatusText.text = "Latency: -- - Last activity: --"
            binding.bandwidthChart.addSample(0f)
            return
        }

        // dt is at least 1 ms so the division cannot be by zero. Example: a combined delta of
        // 1,536,000 bytes over 1500 ms gives 1,024,000 B/s. A negative delta, as when counters
        // reset after a tunnel restart, is clamped to a rate of 0 and does not count as activity.
        val dt = (now - lastStatsTime).coerceAtLeast(1L)
        val delta = (totalRx - lastTotalRx) + (totalTx - lastTotalTx)
        val rate = (delta.coerceAtLeast(0) * 1000) / dt
        if (delta > 0) {
            lastActivityTime = now
        }

        binding.bandwidthRateText.text = "Rate: ${formatBytes(rate)}/s"
        val normalized = meterNormalize(rate)
        binding.bandwidthChart.addSample(normalized)
        binding.latencyStatusText.text = buildLatencyLine(now, rate)

        lastStatsTime = now
        lastTotalRx = totalRx
        lastTotalTx = totalTx
    }

    private fun updatePrivacyWarnings(running: Set<String>) {
        // The privacy warnings are shown only while the recorded active tunnel is actually
        // running.
        val active = storage.getActiveTunnel()
        if (active.isNullOrBlank() || !running.contains(active)) {
            binding.vpnWarningsContainer.visibility = View.GONE
            binding.workProfileHelpButton.visibility = View.GONE
            return
        }

        val warnings = mutableListOf<String>()
        // If the config text cannot be loaded it becomes empty, which skips the AllowedIPs checks
        // while the transport and work profile checks still run.
        val configText = try {
            storage.loadConfigText(active)
        } catch (e: Exception) {
            ""
        }

        var workProfileDetected = false
        if (configText.isNotBlank()) {
            val allowedIps = parseAllowedIps(configText)
            val hasIpv4Default = allowedIps.any { it == "0.0.0.0/0" }
            val hasIpv6Default = allowedIps.any { it == "::/0" }
            if (!hasIpv4Default) {
                warnings.add("Split-tunnel: AllowedIPs does not include 0.0.0.0/0")
            }
            if (deviceHasIpv6() && !hasIpv6Default) {
                warnings.add("IPv6 leak risk: device has IPv6 but AllowedIPs missing ::/0")
            }
        }

        // Checks whether the system's current default network carries the VPN transport.
        if (!isVpnTransportActive()) {
            warnings.add("VPN transport not active on current network")
        }

        if (hasWorkProfile()) {
            workProfileDetected = true
            warnings.add("Work profile detected: apps there are not protected by this VPN")
        }

        if (warnings.isEmpty()) {
            binding.vpnWarningsContainer.visibility = View.GONE
            binding.workProfileHelpButton.visibility = View.GONE
        } else {
            binding.vpnWarningsText.text = warnings.joinToString(separator = "\n- ", prefix = "- ")
            binding.vpnWarningsContainer.visibility = View.VISIBLE
            // The help button appears only when the work profile warning is among those shown.
            binding.workProfileHelpButton.visibility = if (workProfileDetected) View.VISIBLE else View.GONE
        }
    }

    private fun parseAllowedIps(configText: String): List<String> {
        val lines = configText.lines()
        val result = mutableListOf<String>()
        var inPeer = false
        for (raw in lines) {
            val line = raw.trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                inPeer = line.equals("[Peer]", ignoreCase = true)
                continue
            }
            if (inPeer && line.startsWith("AllowedIPs", ignoreCase = true)) {
                val value = line.substringAfter("=", "")
                val parts = value.split(",").map { it.trim() }.filter { it.isNotBlank() }
                result.addAll(parts)
            }
        }
        return result
    }

    private fun deviceHasIpv6(): Boolean {
        val cm = requireContext().getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val link = cm.getLinkProperties(network) ?: return false
        // Link-local IPv6 addresses are not counted, since they cannot reach the internet and so
        // pose no IPv6 leak risk.
        return link.linkAddresses.any { it.address is Inet6Address && !it.address.isLinkLocalAddress }
    }

    private fun isVpnTransportActive(): Boolean {
        val cm = requireContext().getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun hasWorkProfile(): Boolean {
        val userManager = requireContext().getSystemService(UserManager::class.java) ?: return false
        return try {
            // userProfiles includes the app's own profile, so a count above one means another
            // profile, such as a work profile, shares the device; any exception counts as no such
            // profile.
            userManager.userProfiles.size > 1
        } catch (e: Exception) {
            false
        }
    }

    private fun showWorkProfileHelp() {
        val message = "Work profile apps are isolated and not protected by this VPN unless you enable a VPN inside the work profile.\n\n" +
            "To enable it:\n" +
            "1) Switch to your Work profile.\n" +
            "2) Open Settings > Network & Internet > VPN.\n" +
            "3) Choose Ghost Nexus and enable Always-on + Block without VPN (optional).\n\n" +
            "Android does not allow us to list or control apps in another profile."
        AlertDialog.Builder(requireContext())
            .setTitle("Work Profile VPN")
            .setMessage(message)
            .setPositiveButton("Open VPN Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Reports the time since bytes last moved rather than a measured round trip. With a rate of 0
     * and 12 s idle it gives "Idle" and "12s"; with 125 s idle it gives "Stalled" and "2m"; any
     * nonzero rate or up to 5 s idle gives "OK".
     */
    private fun buildLatencyLine(now: Long, bytesPerSec: Long): String {
        if (lastActivityTime == 0L) {
            return "Latency: -- - Last activity: --"
        }
        val idleMs = (now - lastActivityTime).coerceAtLeast(0L)
        val idleSec = idleMs / 1000
        val status = if (bytesPerSec > 0 || idleSec <= 5) {
            "OK"
        } else if (idleSec <= 20) {
            "Idle"
        } else {
            "Stalled"
        }
        val ago = when {
            idleSec < 60 -> "${idleSec}s"
            idleSec < 60 * 60 -> "${idleSec / 60}m"
            else -> "${idleSec / 3600}h"
        }
        return "Latency: $status - Last activity: $ago"
    }

    /**
     * Maps the rate onto three equal chart bands of 0–50, 50–250 and 250–1000 KiB/s, capped above
     * that. Example: 150 KiB/s gives 1 + 100/200 = 1.5, which divided by 3 plots at 0.5.
     */
    private fun meterNormalize(bytesPerSec: Long): Float {
        val kbps = bytesPerSec / 1024.0
        val norm = when {
            kbps <= 0.0 -> 0.0
            kbps < 50.0 -> (kbps / 50.0)
            kbps < 250.0 -> 1.0 + ((kbps - 50.0) / 200.0)
            kbps < 1000.0 -> 2.0 + ((kbps - 250.0) / 750.0)
            else -> 3.0
        }
        return (norm / 3.0).coerceIn(0.0, 1.0).toFloat()
    }

    private fun updateAutoConnectRow() {
        val autoName = storage.getAutoConnectTunnel()
        // The listener is detached while the switch is synced to storage, so the sync does not run
        // it; the reattached listener does what the one in onViewCreated does. This runs on every
        // refresh tick.
        binding.autoConnectSwitch.setOnCheckedChangeListener(null)
        binding.autoConnectSwitch.isChecked = autoName != null
        binding.autoConnectSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                storage.setAutoConnectTunnel(null)
            } else if (storage.getAutoConnectTunnel() == null) {
                val last = storage.getLastUsedTunnel()
                if (last != null) {
                    storage.setAutoConnectTunnel(last)
                } else {
                    Toast.makeText(requireContext(), "Enable auto-connect after connecting a tunnel once", Toast.LENGTH_SHORT).show()
                    binding.autoConnectSwitch.isChecked = false
                }
            }
        }
    }

    private fun showAutoConnectPicker() {}

    private fun importConfig(uri: Uri) {
        try {
            val input = requireContext().contentResolver.openInputStream(uri)
            if (input == null) {
                Toast.makeText(requireContext(), "Unable to read config", Toast.LENGTH_SHORT).show()
                return
            }
            input.use {
                // The stream is wrapped so that mark and reset can peek at the header and then
                // hand the same stream, rewound to the start, to whichever importer is chosen.
                val buffered = if (it is BufferedInputStream) it else BufferedInputStream(it)
                buffered.mark(4)
                val header = ByteArray(4)
                val read = buffered.read(header)
                buffered.reset()
                // Compares the first two header bytes with the zip signature; a file shorter than
                // four bytes never counts as a zip by content.
                val isZipMagic = read == 4 &&
                    header[0] == 0x50.toByte() &&
                    header[1] == 0x4b.toByte()

                // A file counts as a zip when either the magic bytes or a .zip name say so.
                // Otherwise the last path segment, minus its extension, becomes the tunnel name.
                // The provider's display name comes first; a document id is no file name.
                val name = requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: uri.lastPathSegment?.substringAfterLast('/') ?: "tunnel.conf"
                if (!isZipMagic && !name.endsWith(".zip", ignoreCase = true)) {
                    // Drops only the last extension, so "home.conf" gives "home" and "my.vpn.conf"
                    // gives "my.vpn"; a name with no dot is used whole.
                    val tunnelName = name.substringBeforeLast('.', name)
                    val saved = storage.importConfig(buffered, tunnelName)
                    Toast.makeText(requireContext(), "Imported tunnel: $saved", Toast.LENGTH_SHORT).show()
                } else {
                    // A zip that yields no valid config throws from importZipConfigs and ends up
                    // in the catch below as an "Import failed" toast.
                    val importedCount = importZipConfigs(buffered)
                    Toast.makeText(requireContext(), "Imported $importedCount tunnel${if (importedCount == 1) "" else "s"}", Toast.LENGTH_SHORT).show()
                }
                refreshList()
            }
        } catch (e: Exception) {
            Log.e("VpnFragment", "Import failed", e)
            Toast.makeText(requireContext(), "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Imports each non-directory entry ending in .conf, named by its file name without folders or
     * extension, so "configs/Office.conf" becomes "Office". Invalid configs are logged and skipped
     * without stopping the rest, and zero successful imports throws.
     */
    private fun importZipConfigs(input: InputStream): Int {
        var imported = 0
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name.endsWith(".conf", ignoreCase = true)) {
                    val base = entry.name.substringAfterLast('/').substringBeforeLast('.', "tunnel")
                    // Reads only the current entry, because ZipInputStream signals the end of each
                    // entry as the end of the stream.
                    val text = readZipEntry(zip)
                    try {
                        storage.importConfigText(text, base)
                        imported++
                    } catch (e: Exception) {
                        Log.e("VpnFragment", "Skipping invalid config in zip: ${entry.name}", e)
                    }
                }
                // Closing the entry before asking for the next one skips any unread bytes of the
                // current entry.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        if (imported == 0) {
            throw IllegalArgumentException("No valid .conf files found in zip")
        }
        return imported
    }

    private fun readZipEntry(zip: ZipInputStream): String {
        // Copies in chunks until read reports no more data for this entry, then decodes the whole
        // entry as UTF-8.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val out = ByteArrayOutputStream()
        while (true) {
            val count = zip.read(buffer)
            if (count <= 0) break
            out.write(buffer, 0, count)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Uses 1024-based units with two decimals, so 1536 gives "1.50 KB"; String.format uses the
     * default locale, so the decimal separator can vary.
     */
    private fun formatBytes(bytes: Long): String {
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        return when {
            bytes >= gb -> String.format("%.2f GB", bytes / gb)
            bytes >= mb -> String.format("%.2f MB", bytes / mb)
            bytes >= kb -> String.format("%.2f KB", bytes / kb)
            else -> "$bytes B"
        }
    }

    private fun connectTunnel(name: String) {
        // Checks run in order: custom DNS validation, then VPN consent. When consent is needed the
        // name is parked and the launcher's callback calls this method again.
        if (!validateCustomDnsOrFail()) return

        if (!manager.hasVpnPermission()) {
            val prepareIntent = manager.prepareVpnIntent()
            if (prepareIntent != null) {
                pendingConnectName = name
                vpnPermissionLauncher.launch(prepareIntent)
                return
            }
        }

        // Runs on the view's lifecycle scope, so the coroutine is cancelled if the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Holds off auto-reconnect, which would bring the old active tunnel back up while the
            // new one replaces it.
            reconnectInFlight = true
            try {
                val config = buildConfigForConnect(name)
                manager.setState(name, Tunnel.State.UP, config)
                // The tunnel is recorded as active only after the backend has brought it up, so a
                // failed connect keeps the previous record.
                storage.setActiveTunnel(name)
                withContext(Dispatchers.Main) { connectTunnelRefresh() }
            } catch (e: BackendException) {
                Log.e("VpnFragment", "WireGuard backend error", e)
                withContext(Dispatchers.Main) { connectTunnelAuthorize(e, name) }
            } catch (e: BadConfigException) {
                Log.e("VpnFragment", "Bad WireGuard config", e)
                // The detail combines reason, section and location, for example "reason @ section
                // (location)", leaving out whichever parts are null.
                val reason = e.location?.let { " (${it})" } ?: ""
                val detail = "${e.reason}${e.section?.let { " @ $it" } ?: ""}$reason"
                withContext(Dispatchers.Main) { connectTunnelConfigError(detail) }
            } catch (e: Exception) {
                Log.e("VpnFragment", "Failed to connect", e)
                val detail = e.message ?: e::class.java.simpleName
                withContext(Dispatchers.Main) { connectTunnelFailed(detail) }
            } finally {
                reconnectInFlight = false
            }
        }
    }

    private fun disconnectTunnel(name: String) {
        // The active record is cleared only if it names this tunnel, so stopping some other
        // running tunnel leaves the record alone.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Holds off auto-reconnect, which would bring the tunnel back up before it stops being
            // the active one.
            reconnectInFlight = true
            try {
                manager.setState(name, Tunnel.State.DOWN, null)
                if (storage.getActiveTunnel() == name) {
                    storage.setActiveTunnel(null)
                }
                withContext(Dispatchers.Main) { disconnectTunnelRefresh() }
            } catch (e: Exception) {
                val detail = e.message ?: e::class.java.simpleName
                withContext(Dispatchers.Main) { disconnectTunnelFailed(detail) }
            } finally {
                reconnectInFlight = false
            }
        }
    }

    private fun confirmDeleteTunnel(name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Delete tunnel?")
            .setMessage("Delete tunnel \"$name\"? This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                deleteTunnel(name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The tunnel is stopped first only if the backend lists it as running; a failure there skips
     * the delete and reports the error.
     */
    private fun deleteTunnel(name: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val running = manager.backend.getRunningTunnelNames()
                if (running.contains(name)) {
                    manager.setState(name, Tunnel.State.DOWN, null)
                }
                storage.deleteTunnel(name)
                withContext(Dispatchers.Main) { deleteTunnelRefresh() }
            } catch (e: Exception) {
                val detail = e.message ?: e::class.java.simpleName
                withContext(Dispatchers.Main) { deleteTunnelFailed(detail) }
            }
        }
    }

    private fun confirmClearAllTunnels() {
        // With nothing stored the dialog is skipped and a toast shown instead.
        val names = storage.listTunnelNames()
        if (names.isEmpty()) {
            Toast.makeText(requireContext(), "No tunnels to clear", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Delete all tunnels?")
            .setMessage("This will remove all imported tunnels. This cannot be undone.")
            .setPositiveButton("Delete All") { _, _ ->
                clearAllTunnels()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Every stored tunnel is sent DOWN whether or not it is running, and those errors are ignored
     * so that each one still gets deleted; a failing delete stops the loop and reports the error.
     */
    private fun clearAllTunnels() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val names = storage.listTunnelNames()
                for (name in names) {
                    try {
                        manager.setState(name, Tunnel.State.DOWN, null)
                    } catch (_: Exception) {
                        // ignore
                    }
                    storage.deleteTunnel(name)
                }
                withContext(Dispatchers.Main) { clearAllTunnelsRefresh() }
            } catch (e: Exception) {
                val detail = e.message ?: e::class.java.simpleName
                withContext(Dispatchers.Main) { clearAllTunnelsFailed(detail) }
            }
        }
    }

    private fun validateCustomDnsOrFail(): Boolean {
        // With the blocker on, buildConfigForConnect uses the blocker's servers and ignores custom
        // DNS, so nothing here needs checking. Otherwise only enabled-but-blank custom DNS is
        // rejected; any non-blank text passes this check.
        if (prefs.getBoolean(KEY_BLOCKER_ENABLED, false)) return true
        val enabled = prefs.getBoolean(KEY_CUSTOM_DNS_ENABLED, false)
        if (!enabled) return true
        val value = prefs.getString(KEY_CUSTOM_DNS_VALUE, "").orEmpty().trim()
        if (value.isBlank()) {
            Toast.makeText(requireContext(), "Custom DNS is enabled but empty. Add DNS servers first.", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun maybeAutoReconnect(running: Set<String>) {
        // Acts only when an active tunnel is recorded, auto-reconnect is on and no shuffle switch
        // is running.
        val active = storage.getActiveTunnel() ?: return
        val enabled = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        if (!enabled) return
        // A shuffle switch brings the active tunnel down on purpose before it names the next one.
        if (shuffleInProgress) return
        // Seeing the active tunnel running means no reconnect is needed, so the in-flight flag is
        // cleared.
        if (running.contains(active)) {
            reconnectInFlight = false
            return
        }

        val now = System.currentTimeMillis()
        // At most one attempt runs at a time, at least 5 s apart; with the 1.5 s refresh tick, a
        // failure at t=0 gets its next try at about t=6 s. Failures are swallowed and retried on a
        // later tick.
        if (!reconnectInFlight && now - lastReconnectAttempt >= 5_000) {
            lastReconnectAttempt = now
            reconnectInFlight = true
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val config = buildConfigForConnect(active)
                    manager.setState(active, Tunnel.State.UP, config)
                } catch (_: Exception) {
                    // ignore, try again later
                } finally {
                    reconnectInFlight = false
                    withContext(Dispatchers.Main) { maybeAutoReconnectRefresh() }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding lets the views be collected; the loops that touch it were already
        // stopped in onStop.
        _binding = null
    }

    companion object {
        /**
         * Keys in the "vpn_security" preferences; KEY_BLOCKER_DOT_PROMPTED records that the
         * one-time Private DNS prompt has been shown.
         */
        private const val KEY_CUSTOM_DNS_ENABLED = "custom_dns_enabled"
        private const val KEY_CUSTOM_DNS_VALUE = "custom_dns_value"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private const val KEY_BLOCKER_ENABLED = "blocker_enabled"
        private const val KEY_BLOCKER_PROVIDER = "blocker_provider"
        private const val KEY_BLOCKER_DOT_PROMPTED = "blocker_dot_prompted"
        private const val KEY_SHUFFLE_ENABLED = "shuffle_enabled"
        private const val KEY_SHUFFLE_INTERVAL_MIN = "shuffle_interval_min"
        private const val DEFAULT_BLOCKER_PROVIDER = "Quad9 (Secure)"
    }

    /**
     * The blocker takes priority over custom DNS. An unset provider falls back to the first entry,
     * and a stored name missing from blockerProviders yields no servers. With no servers the
     * stored config is loaded as-is; otherwise its text is rewritten by applyCustomDns and parsed
     * again from UTF-8 bytes.
     */
    private fun buildConfigForConnect(name: String): Config {
        val blockerEnabled = prefs.getBoolean(KEY_BLOCKER_ENABLED, false)
        val dnsValue = if (blockerEnabled) {
            val provider = prefs.getString(KEY_BLOCKER_PROVIDER, blockerProviders.first().first)
                ?: blockerProviders.first().first
            blockerProviders.firstOrNull { it.first == provider }?.second?.joinToString(", ").orEmpty()
        } else {
            val customDns = prefs.getBoolean(KEY_CUSTOM_DNS_ENABLED, false)
            val value = prefs.getString(KEY_CUSTOM_DNS_VALUE, "").orEmpty().trim()
            if (customDns) value else ""
        }
        if (dnsValue.isBlank()) {
            return storage.loadConfig(name)
        }
        val original = storage.loadConfigText(name)
        val updated = applyCustomDns(original, dnsValue)
        return Config.parse(ByteArrayInputStream(updated.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Turns a comma list such as "a,  b" into the line "DNS = a, b" and puts it in place of every
     * DNS line in [Interface]. If there is none, it is inserted just before the header that
     * follows [Interface], or appended at the end when [Interface] is the last section or is
     * absent. A list with no servers returns the text unchanged.
     */
    private fun applyCustomDns(configText: String, dnsValue: String): String {
        val servers = dnsValue.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (servers.isEmpty()) return configText
        val dnsLine = "DNS = ${servers.joinToString(", ")}"
        val lines = configText.lines().toMutableList()
        var inInterface = false
        var replaced = false
        var insertIndex = -1

        for (i in lines.indices) {
            val line = lines[i]
            val trimmed = line.trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Remembers the first section header after [Interface] as the insertion point, in
                // case no DNS line is found.
                if (inInterface && !replaced && insertIndex == -1) {
                    insertIndex = i
                }
                inInterface = trimmed.equals("[Interface]", ignoreCase = true)
                continue
            }
            if (inInterface && trimmed.startsWith("DNS", ignoreCase = true)) {
                lines[i] = dnsLine
                replaced = true
            }
        }

        if (!replaced) {
            if (insertIndex == -1) {
                insertIndex = lines.size
            }
            lines.add(insertIndex, dnsLine)
        }
        // Rejoining with "\n" turns any CRLF line endings in the original text into plain
        // newlines.
        return lines.joinToString("\n")
    }

    private fun updateKillSwitchStatus() {
        val status = readKillSwitchStatus()
        // The listener is detached while the toggle is synced to system state, so the sync itself
        // does not open the help dialog; this runs on every refresh tick.
        binding.killSwitchToggle.setOnCheckedChangeListener(null)
        binding.killSwitchToggle.isChecked = status.first
        binding.killSwitchToggle.setOnCheckedChangeListener { _, _ ->
            showKillSwitchHelp()
            updateKillSwitchStatus()
        }
        binding.killSwitchStatus.text = status.second
    }

    private fun isKillSwitchEnabled(): Boolean {
        return getKillSwitchState() == KillSwitchState.ENABLED
    }

    /**
     * Reads the system's always-on VPN package and lockdown flag. ENABLED needs both to point at
     * this app, a missing always-on entry gives DISABLED, and a SecurityException gives UNKNOWN,
     * which the shuffle checks treat as not disabled.
     */
    private fun getKillSwitchState(): KillSwitchState {
        return try {
            val resolver = requireContext().contentResolver
            val always = Settings.Secure.getString(resolver, "always_on_vpn_app")
            val lockdown = Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", 0) == 1
            val ours = always == requireContext().packageName
            if (ours && lockdown) KillSwitchState.ENABLED else KillSwitchState.DISABLED
        } catch (_: SecurityException) {
            KillSwitchState.UNKNOWN
        }
    }

    /**
     * Performs the same reads but returns three wordings: fully enabled, always-on without
     * lockdown, or not configured; a SecurityException asks the user to check VPN settings.
     */
    private fun readKillSwitchStatus(): Pair<Boolean, String> {
        try {
            val resolver = requireContext().contentResolver
            val always = Settings.Secure.getString(resolver, "always_on_vpn_app")
            val lockdown = Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", 0) == 1
            val ours = always == requireContext().packageName
            val enabled = ours && lockdown
            return if (enabled) {
                true to "Status: Enabled (block without VPN)"
            } else if (ours) {
                false to "Status: Always-on set, but lockdown off"
            } else {
                false to "Status: Not configured"
            }
        } catch (_: SecurityException) {
            return false to "Status: Configure in VPN settings"
        }
    }

    private fun showKillSwitchHelp() {
        AlertDialog.Builder(requireContext())
            .setTitle("Enable Kill Switch")
            .setMessage("Android kill switch requires system settings. In VPN settings, set Ghost Nexus as Always-on VPN and enable Block without VPN. If Ghost Nexus isn't listed yet, connect a tunnel once, then return to the VPN settings.")
            .setPositiveButton("Open VPN Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showShuffleKillSwitchPrompt() {
        AlertDialog.Builder(requireContext())
            .setTitle("Enable Kill Switch for Shuffle")
            .setMessage("Tunnel rotation can briefly drop traffic. Enable Always-on VPN + Block without VPN to prevent leaks.")
            .setPositiveButton("Open VPN Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Shown each time shuffle is turned on while Quad9 Private DNS is not set, unlike the blocker
     * prompt, which appears once; the positive button reuses the Private DNS button's click path.
     */
    private fun maybeWarnPrivateDns() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (isPrivateDnsQuad9Enabled()) return
        val message = "For best protection during shuffle, enable Private DNS and set it to:\ndns.quad9.net"
        AlertDialog.Builder(requireContext())
            .setTitle("Enable Private DNS")
            .setMessage(message)
            .setPositiveButton("Open Private DNS") { _, _ ->
                binding.openPrivateDnsButton.performClick()
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * True only in hostname mode with that exact host, compared case-insensitively;
     * "opportunistic" mode, an unset mode, read as "off", or Android versions before 9 all give
     * false.
     */
    private fun isPrivateDnsQuad9Enabled(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val resolver = requireContext().contentResolver
            val mode = Settings.Global.getString(resolver, "private_dns_mode") ?: "off"
            val host = Settings.Global.getString(resolver, "private_dns_specifier").orEmpty()
            mode == "hostname" && host.equals("dns.quad9.net", ignoreCase = true)
        } catch (_: SecurityException) {
            false
        }
    }

    private fun showShuffleOverlay() {
        // Does not stack a second dialog if one is already showing; setCancelable(false) keeps it
        // up until hideShuffleOverlay.
        if (shuffleOverlay?.isShowing == true) return
        val progress = ProgressBar(requireContext())
        shuffleOverlay = AlertDialog.Builder(requireContext())
            .setTitle("Switching tunnel…")
            .setView(progress)
            .setCancelable(false)
            .create()
        shuffleOverlay?.show()
    }

    fun hideShuffleOverlay() {
        shuffleOverlay?.dismiss()
        shuffleOverlay = null
    }

    private fun updateBlockerUi() {
        // With the blocker on, custom DNS is disabled and unchecked; unchecking runs the custom
        // DNS switch listener, which also stores custom DNS as off.
        val enabled = prefs.getBoolean(KEY_BLOCKER_ENABLED, true)
        val provider = prefs.getString(KEY_BLOCKER_PROVIDER, DEFAULT_BLOCKER_PROVIDER) ?: DEFAULT_BLOCKER_PROVIDER
        binding.blockerProviderValue.text = provider
        binding.blockerProviderRow.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.blockerNote.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.customDnsSwitch.isEnabled = !enabled
        binding.customDnsInput.isEnabled = !enabled
        if (enabled) {
            binding.customDnsSwitch.isChecked = false
            binding.customDnsLayout.visibility = View.GONE
        }
    }

    private fun showBlockerProviderPicker() {
        val options = blockerProviders.map { it.first }.toTypedArray()
        val current = prefs.getString(KEY_BLOCKER_PROVIDER, DEFAULT_BLOCKER_PROVIDER)
        // A stored name not found in options preselects the first provider.
        val checked = options.indexOf(current).takeIf { it >= 0 } ?: 0
        AlertDialog.Builder(requireContext())
            .setTitle("Blocker DNS provider")
            .setSingleChoiceItems(options, checked) { dialog, which ->
                prefs.edit().putString(KEY_BLOCKER_PROVIDER, options[which]).apply()
                updateBlockerUi()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Only missing keys are written, so choices the user has already saved survive every start.
     */
    private fun initBlockerDefaults() {
        if (!prefs.contains(KEY_BLOCKER_PROVIDER)) {
            prefs.edit().putString(KEY_BLOCKER_PROVIDER, DEFAULT_BLOCKER_PROVIDER).apply()
        }
        if (!prefs.contains(KEY_BLOCKER_ENABLED)) {
            prefs.edit().putBoolean(KEY_BLOCKER_ENABLED, true).apply()
        }
    }

    private fun confirmDisableBlocker() {
        AlertDialog.Builder(requireContext())
            .setTitle("Disable blocker?")
            .setMessage("Keep blocking enabled for best privacy unless it causes issues (rare). Disable anyway?")
            // Back or an outside tap would leave the switch off while the blocker stays on.
            .setCancelable(false)
            .setPositiveButton("Disable") { _, _ ->
                prefs.edit().putBoolean(KEY_BLOCKER_ENABLED, false).apply()
                updateBlockerUi()
            }
            .setNegativeButton("Keep On") { _, _ ->
                binding.blockerSwitch.setOnCheckedChangeListener(null)
                binding.blockerSwitch.isChecked = true
                binding.blockerSwitch.setOnCheckedChangeListener { _, checked ->
                    if (!checked) {
                        confirmDisableBlocker()
                        return@setOnCheckedChangeListener
                    }
                    prefs.edit().putBoolean(KEY_BLOCKER_ENABLED, true).apply()
                    updateBlockerUi()
                    maybePromptPrivateDns()
                }
            }
            .show()
    }

    private fun maybePromptPrivateDns() {
        // Shows at most once: the flag is stored before the dialog appears, so dismissing it with
        // Later also counts as prompted.
        if (!prefs.getBoolean(KEY_BLOCKER_ENABLED, true)) return
        val already = prefs.getBoolean(KEY_BLOCKER_DOT_PROMPTED, false)
        if (already) return
        prefs.edit().putBoolean(KEY_BLOCKER_DOT_PROMPTED, true).apply()
        val message = "For encrypted DNS, enable Android's Private DNS (DoT) and set it to:\n" +
            "dns.quad9.net\n\nThis keeps DNS encrypted even outside the VPN."
        AlertDialog.Builder(requireContext())
            .setTitle("Enable Encrypted DNS")
            .setMessage(message)
            .setPositiveButton("Open Private DNS") { _, _ ->
                binding.openPrivateDnsButton.performClick()
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * UNKNOWN stands for a SecurityException while reading the system kill switch settings.
     */
    private enum class KillSwitchState {
        ENABLED,
        DISABLED,
        UNKNOWN
    }
}
