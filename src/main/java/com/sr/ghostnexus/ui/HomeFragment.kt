/*
 * Drives the home screen: a VPN status line polled every second, a message-of-the-day banner,
 * blockchain statistics and an update check. onViewCreated wires the buttons and runs the first
 * refreshes. onStart starts the VPN polling loop and onStop cancels it. onResume registers the
 * MOTD broadcast receiver and refreshes again, and onDestroyView unregisters it and clears the
 * binding. Chain statistics arrive through a BlockchainStatsClient callback, are throttled to one
 * fetch per 60 seconds by lastChainFetchMs, and are parsed loosely from JSON before being posted
 * to the UI thread. The callback skips the update if the view is gone by then.
 */
package com.sr.ghostnexus.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sr.ghostnexus.R
import com.sr.ghostnexus.databinding.FragmentHomeBinding
import com.sr.ghostnexus.net.BlockchainStatsClient
import com.sr.ghostnexus.util.InstallIntentLauncher
import com.sr.ghostnexus.util.InstallResultListener
import com.sr.ghostnexus.util.UpdateManager
import com.sr.ghostnexus.vpn.WireGuardManager
import com.sr.ghostnexus.vpn.WireGuardStorage
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    private val binding get() = _binding!!

    private val chainClient = BlockchainStatsClient()
    /**
     * Set before the request is sent, so a failed or blank response still blocks another fetch for
     * 60 seconds.
     */
    private var lastChainFetchMs: Long = 0L
    private var motdReceiver: BroadcastReceiver? = null
    private var vpnStatusJob: Job? = null
    /**
     * Together with lastVpnTx, holds the latest tunnel byte counters; both are reset to zero
     * whenever no tunnel is connected.
     */
    private var lastVpnRx: Long = 0
    private var lastVpnTx: Long = 0

    /**
     * Each field is null when the response has no usable value for it; the formatters then print
     * "--".
     */
    private data class ChainStats(
        val supply: Double?,
        val staked: Double?,
        val blocks: Long?
    )

    // Update handling
    private lateinit var apkInstallLauncher: ActivityResultLauncher<Intent>
    /**
     * Assigned by checkForUpdates; the result callback registered in onCreate reads it, which
     * works because install intents are only launched through this manager.
     */
    lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity-result launchers must be registered before the fragment is created, hence
        // onCreate. Whatever the install screen returns, the update overlay is removed, because
        // the result code is ignored.
        apkInstallLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { updateManager.removeUpdateOverlay() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.backgroundView.visibility = View.VISIBLE
        // The translucent dark overlay lets the background video show through; toggleBackground
        // switches between this colour and an opaque one.
        binding.homeContent.setBackgroundColor(Color.parseColor("#88121212"))

        // MOTD banner stays hidden until there is a message to show
        binding.motdBanner.visibility = View.GONE

        // Hidden long-press toggles background video
        binding.homeTitle.setOnLongClickListener {
            toggleBackground()
            true
        }

        // Top action buttons -> switch bottom nav tabs
        binding.actionTools.setOnClickListener { selectNavItem(R.id.nav_tools) }
        binding.actionWallet.setOnClickListener { selectNavItem(R.id.nav_wallet) }
        binding.actionSettings.setOnClickListener {
            // Check if privacy fragment already exists
            val existingPrivacy = parentFragmentManager.findFragmentByTag("privacy_overlay")
            // Reusing the tagged fragment keeps repeated taps from stacking duplicates. hide(this)
            // keeps this view alive, and the back-stack entry lets Back undo the hide/show.
            if (existingPrivacy != null) {
                // Reuse existing instance
                parentFragmentManager.beginTransaction()
                    .hide(this)
                    .show(existingPrivacy)
                    .addToBackStack("privacy")
                    .commit()
            } else {
                // Create new instance
                parentFragmentManager.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, PrivacyFragment(), "privacy_overlay")
                    .addToBackStack("privacy")
                    .commit()
            }
        }
        binding.actionBattery.setOnClickListener {
            // Check if battery fragment already exists
            val existingBattery = parentFragmentManager.findFragmentByTag("battery_overlay")
            if (existingBattery != null) {
                // Reuse existing instance instead of creating new one
                parentFragmentManager.beginTransaction()
                    .hide(this)
                    .show(existingBattery)
                    .addToBackStack("battery")
                    .commit()
            } else {
                // Create new instance
                parentFragmentManager.beginTransaction()
                    .hide(this)
                    .add(R.id.fragmentContainer, BatteryFragment(), "battery_overlay")
                    .addToBackStack("battery")
                    .commit()
            }
        }

        // onResume runs the same refreshes right after this, so on first display they run twice;
        // the second chain fetch is skipped by the 60-second throttle.
        checkForUpdates()
        refreshMotd()
        refreshChainStats()
        refreshVpnStatus()
    }

    override fun onResume() {
        super.onResume()
        // Returns early if a receiver is already registered, so repeated resumes do not register
        // it twice; it is only removed in onDestroyView.
        registerMotdReceiver()
        refreshMotd()
        refreshChainStats()
        refreshVpnStatus()
    }

    override fun onStart() {
        super.onStart()
        startVpnStatusLoop()
    }

    override fun onStop() {
        super.onStop()
        vpnStatusJob?.cancel()
        vpnStatusJob = null
    }

    /**
     * Cancels any earlier loop first. The loop runs on lifecycleScope's main thread, and the delay
     * is the suspension point where the cancellation from onStop takes effect.
     */
    private fun startVpnStatusLoop() {
        vpnStatusJob?.cancel()
        vpnStatusJob = lifecycleScope.launch {
            while (isActive) {
                refreshVpnStatus()
                delay(1_000)
            }
        }
    }

    private fun refreshVpnStatus() {
        val tunnels = WireGuardStorage(requireContext())
        val manager = WireGuardManager.getInstance(requireContext())
        val running = manager.backend.runningTunnelNames
        val active = tunnels.getActiveTunnel()
        // A tunnel counts as connected only if the stored active name is also in the backend's
        // running set; for example, active "home" with nothing running shows DISCONNECTED.
        val activeName = active?.takeIf { running.contains(it) }

        if (activeName == null) {
            binding.vpnStatusLine.text = "DISCONNECTED"
            binding.vpnStatusLine.setTextColor(0xFFA0A0A0.toInt())
            binding.vpnStatusLine.setShadowLayer(0f, 0f, 0f, 0)
            binding.vpnStatusTraffic.text = "In: 0 B - Out: 0 B"
            lastVpnRx = 0
            lastVpnTx = 0
            return
        }

        binding.vpnStatusLine.text = "CONNECTED"
        binding.vpnStatusLine.setTextColor(0xFFB7FF3C.toInt())
        binding.vpnStatusLine.setShadowLayer(14f, 0f, 0f, 0xFFB7FF3C.toInt())

        // If statistics cannot be read, the line stays CONNECTED, the traffic shows "--", and
        // lastVpnRx/lastVpnTx keep their previous values.
        try {
            val stats = manager.getStatistics(activeName)
            lastVpnRx = stats.totalRx()
            lastVpnTx = stats.totalTx()
            binding.vpnStatusTraffic.text =
                "Tunnel: $activeName - In: ${formatBytes(lastVpnRx)} - Out: ${formatBytes(lastVpnTx)}"
        } catch (_: Exception) {
            binding.vpnStatusTraffic.text = "Tunnel: $activeName - In: -- - Out: --"
        }
    }

    /**
     * The MOTD comes from the cached config in gn_prefs. A fresh non-blank MOTD is saved as
     * last_motd, so a later config that yields none, such as a status line, still shows the last
     * message.
     */
    private fun refreshMotd() {
        val prefs = requireContext().getSharedPreferences("gn_prefs", Context.MODE_PRIVATE)
        val cached = prefs.getString("last_config", null)
        val motd = when {
            cached.isNullOrBlank() -> ""
            else -> extractMotd(cached)
        }
        if (motd.isNotBlank()) {
            prefs.edit().putString("last_motd", motd).apply()
            binding.motdBanner.text = motd
            binding.motdBanner.visibility = View.VISIBLE
        } else {
            val last = prefs.getString("last_motd", "")?.trim().orEmpty()
            if (last.isNotBlank()) {
                binding.motdBanner.text = last
                binding.motdBanner.visibility = View.VISIBLE
            } else {
                binding.motdBanner.visibility = View.GONE
            }
        }
    }

    private fun refreshChainStats() {
        val now = System.currentTimeMillis()
        // Throttle example: last fetch at 100000 ms and now 130000 ms gives 30000 < 60000, so
        // nothing is fetched.
        if (now - lastChainFetchMs < 60_000) return
        lastChainFetchMs = now
        // The callback may run off the main thread, so parsing happens here and only the view
        // updates go through runOnUiThread; if the fragment is detached, activity is null and the
        // update is dropped.
        chainClient.fetch { raw ->
            if (raw.isNullOrBlank()) return@fetch
            // Invalid JSON makes parseChainStats return null, so neither the headline fields nor
            // the list are updated.
            val parsed = parseChainStats(raw) ?: return@fetch
            val allStats = parseAllStats(raw)
            activity?.runOnUiThread {
                // The view may have been destroyed while the fetch was in flight.
                if (_binding == null) return@runOnUiThread
                binding.chainSupply.text = "Supply: ${formatGhost(parsed.supply)}"
                binding.chainStaked.text =
                    "Staked: ${formatGhost(parsed.staked)} (${formatPercent(parsed.staked, parsed.supply)})"
                binding.chainBlocks.text = "Blocks: ${parsed.blocks ?: "--"}"
                // The text is computed once from the request start time and does not advance until
                // the next successful refresh.
                binding.chainUpdated.text =
                    "Updated: ${DateUtils.getRelativeTimeSpanString(now)}"
                binding.stakePie.setData(parsed.staked, parsed.supply)
                renderChainStatsList(binding.chainStatsList, allStats)
            }
        }
    }

    /**
     * Each field first tries exact keys in order, then scans every top-level key for a substring.
     * For example, {"total_money": "1,234.5"} matches no exact supply key, but "total_money"
     * contains "money", which gives 1234.5.
     */
    private fun parseChainStats(raw: String): ChainStats? {
        return try {
            val json = JSONObject(raw)
            val supply = readNumber(json, "moneysupply", "moneySupply", "supply", "total_supply")
                ?: scanNumberByKey(json, listOf("supply", "money", "total_supply"))
            val staked = readNumber(json, "totalstaked", "totalStaked", "staked", "total_staked")
                ?: scanNumberByKey(json, listOf("staked", "staking"))
            val blocks = readLong(json, "blocks", "height", "blockheight", "blockHeight")
                ?: scanLongByKey(json, listOf("blocks", "height"))
            ChainStats(supply = supply, staked = staked, blocks = blocks)
        } catch (_: Exception) {
            null
        }
    }

    private fun readNumber(json: JSONObject, vararg keys: String): Double? {
        for (key in keys) {
            // The first key that is present wins even if its value does not parse; the null then
            // makes the caller fall back to the substring scan.
            if (json.has(key)) return parseFlexibleNumber(json.opt(key))
        }
        return null
    }

    private fun readLong(json: JSONObject, vararg keys: String): Long? {
        for (key in keys) {
            if (json.has(key)) return parseFlexibleNumber(json.opt(key))?.toLong()
        }
        return null
    }

    private fun scanNumberByKey(json: JSONObject, tokens: List<String>): Double? {
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The match is a case-insensitive substring, and the first matching key whose value
            // parses is returned.
            if (tokens.any { key.contains(it, ignoreCase = true) }) {
                parseFlexibleNumber(json.opt(key))?.let { return it }
            }
        }
        return null
    }

    private fun scanLongByKey(json: JSONObject, tokens: List<String>): Long? {
        return scanNumberByKey(json, tokens)?.toLong()
    }

    /**
     * Numbers pass through as they are. Strings lose commas and underscores, and the first numeric
     * run is taken: "12,345.6 GHOST" gives 12345.6, and "abc" gives null. Any other type gives
     * null.
     */
    private fun parseFlexibleNumber(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble()
            is String -> {
                val cleaned = value.replace(",", "").replace("_", "")
                Regex("""[-+]?[0-9]*\.?[0-9]+""").find(cleaned)?.value?.toDoubleOrNull()
            }
            else -> null
        }
    }

    /**
     * Flattens one level: a nested object's entries become "parent.child" keys, and deeper values
     * go through formatChainValue's toString branch. The list is sorted by key, and invalid JSON
     * gives an empty list.
     */
    private fun parseAllStats(raw: String): List<Pair<String, String>> {
        return try {
            val json = JSONObject(raw)
            val out = mutableListOf<Pair<String, String>>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.opt(key)
                if (value is JSONObject) {
                    val nestedKeys = value.keys()
                    while (nestedKeys.hasNext()) {
                        val nk = nestedKeys.next()
                        val nv = value.opt(nk)
                        out.add("$key.$nk" to formatChainValue(nv))
                    }
                } else {
                    out.add(key to formatChainValue(value))
                }
            }
            out.sortedBy { it.first }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun renderChainStatsList(container: LinearLayout, stats: List<Pair<String, String>>) {
        // Clearing first keeps repeated refreshes from piling up rows.
        container.removeAllViews()
        if (stats.isEmpty()) return
        // Drops keys already shown in the headline after lowercasing and stripping
        // non-alphanumerics; for example, "money_supply" becomes "moneysupply" and is dropped.
        // "blocks" is not in the set, so it also appears as a row.
        val filtered = stats.filterNot { (key, _) ->
            val normalized = key.lowercase().replace("[^a-z0-9]".toRegex(), "")
            normalized in setOf(
                "totalstaked", "totalstakedghost", "moneysupply", "totalsupply",
                "moneysupplyghost", "percentstaked", "stakedpercent", "stakingpercent"
            )
        }
        for ((key, value) in filtered) {
            val row = TextView(requireContext()).apply {
                text = "${prettyKey(key)}: $value"
                textSize = 11f
                setTextColor(0xFF8C8C8C.toInt())
                setPadding(0, 2, 0, 2)
            }
            container.addView(row)
        }
    }

    /**
     * 1234.5 gives "1,234.500 GHOST" and 1000.0 gives "1,000 GHOST"; the grouping separators
     * follow the default locale.
     */
    private fun formatGhost(value: Double?): String {
        if (value == null) return "--"
        return if (hasFraction(value)) {
            "%,.3f GHOST".format(value)
        } else {
            "%,.0f GHOST".format(value)
        }
    }

    /**
     * Numbers: 2.5 gives "2.500" and 7 gives "7". A string such as "1500 GHOST" matches the
     * pattern, so it is parsed to 1500 with the unit "GHOST", giving "1,500 GHOST". "1.2.3" fails
     * the pattern, because a digit follows the second dot, so it stays as text.
     */
    private fun formatChainValue(value: Any?): String {
        return when (value) {
            null -> "--"
            is Number -> if (hasFraction(value.toDouble())) "%,.3f".format(value.toDouble())
                else "%,d".format(value.toLong())
            is String -> {
                // Only a leading number followed by a unit without digits is read as a number, so
                // hashes, dates and versions stay as text.
                val parsed = parseFlexibleNumber(value)
                    .takeIf { value.trim().matches(Regex("""[-+]?[0-9][0-9,_]*(\.[0-9]+)?[^0-9]*""")) }
                if (parsed == null) {
                    value
                } else {
                    // The unit is whatever is left after removing signs, digits, dots, commas and
                    // whitespace.
                    val unit = value.replace(Regex("""[-+0-9.,\s]"""), "").trim()
                    val base = if (hasFraction(parsed)) "%,.3f".format(parsed) else "%,.0f".format(parsed)
                    if (unit.isBlank()) base else "$base $unit"
                }
            }
            else -> value.toString()
        }
    }

    /** Fractions below 0.0001 count as whole numbers. */
    private fun hasFraction(value: Double) = abs(value % 1.0) > 0.0001

    /**
     * Example: "staking.totalWeight" becomes "staking ? totalWeight", then the camel-case split
     * gives "staking ? total Weight".
     */
    private fun prettyKey(raw: String): String {
        var out = raw.replace(".", " ? ")
        out = out.replace("_", " ").replace("-", " ")
        out = out.replace(Regex("([a-z])([A-Z])"), "$1 $2")
        return out.trim()
    }

    private fun formatPercent(staked: Double?, supply: Double?): String {
        // A zero or negative supply returns "--" instead of dividing. For example, staked 250 and
        // supply 1000 give "25.0%".
        if (staked == null || supply == null || supply <= 0.0) return "--"
        val pct = (staked / supply) * 100.0
        return "%.1f%%".format(pct)
    }

    /**
     * Connection status lines return empty, so refreshMotd falls back to last_motd. Other non-JSON
     * text is used as it is. JSON is checked for motd, message and notice in that order, then
     * config is searched recursively, whether it is an object or a string.
     */
    private fun extractMotd(raw: String): String {
        val trimmed = raw.trim()
        // Filter out system messages - don't treat these as MOTD
        if (trimmed.startsWith("fail:", ignoreCase = true)) return ""
        if (trimmed.startsWith("error", ignoreCase = true)) return ""
        if (trimmed.startsWith("closing:", ignoreCase = true)) return ""
        if (trimmed.startsWith("closed:", ignoreCase = true)) return ""
        if (trimmed.startsWith("opening", ignoreCase = true)) return ""
        if (trimmed.startsWith("ping", ignoreCase = true)) return ""
        if (trimmed.startsWith("pong", ignoreCase = true)) return ""
        if (trimmed.contains("keepalive ping timeout", ignoreCase = true)) return ""
        if (trimmed.contains("connection abort", ignoreCase = true)) return ""
        if (!trimmed.startsWith("{")) return trimmed
        return try {
            val json = JSONObject(trimmed)
            when {
                json.has("motd") -> json.optString("motd", "")
                json.has("message") -> json.optString("message", "")
                json.has("notice") -> json.optString("notice", "")
                json.has("config") -> {
                    when (val config = json.opt("config")) {
                        is JSONObject -> extractMotd(config.toString())
                        is String -> extractMotd(config)
                        else -> ""
                    }
                }
                else -> ""
            }
        } catch (_: Exception) {
            // Text that starts with "{" but is not valid JSON is shown as it is.
            trimmed
        }
    }

    /**
     * Uses binary units: 1536 gives "1.50 KB", and 1023 gives "1023 B".
     */
    private fun formatBytes(bytes: Long): String {
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        return when {
            bytes >= gb -> "%.2f GB".format(bytes / gb)
            bytes >= mb -> "%.2f MB".format(bytes / mb)
            bytes >= kb -> "%.2f KB".format(bytes / kb)
            else -> "$bytes B"
        }
    }

    private fun selectNavItem(itemId: Int) {
        // If the fragment is detached or the activity has no such view, this is a no-op.
        val bottomNav = activity?.findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav?.selectedItemId = itemId
    }

    private fun toggleBackground() {
        val video = binding.backgroundView
        if (video.visibility == View.VISIBLE) {
            video.visibility = View.GONE
            binding.homeContent.setBackgroundColor(Color.parseColor("#121212"))
            Toast.makeText(requireContext(), "Background video disabled", Toast.LENGTH_SHORT).show()
        } else {
            video.visibility = View.VISIBLE
            binding.homeContent.setBackgroundColor(Color.parseColor("#88121212"))
            Toast.makeText(requireContext(), "Background video enabled", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkForUpdates() {
        // The manager gets the activity and a launcher that routes install intents through
        // apkInstallLauncher; completion is observed in the onCreate callback, which removes the
        // overlay.
        updateManager = UpdateManager(
            requireActivity(),
            object : InstallIntentLauncher {
                override fun launchInstallIntent(intent: Intent, listener: InstallResultListener) {
                    apkInstallLauncher.launch(intent)
                }
            }
        )
        lifecycleScope.launch {
            updateManager.checkForUpdate { serverApkInfo ->
                if (isAdded) {
                    showUpdateDialog(serverApkInfo)
                }
            }
        }
    }

    fun showUpdateDialog(serverApkInfo: UpdateManager.ApkInfo) {
        // A null or blank versionName gives the message "Version new is available".
        val versionLabel = serverApkInfo.versionName?.takeIf { it.isNotBlank() } ?: "new"
        val builder = AlertDialog.Builder(requireContext())
            .setTitle("Update Available")
            .setMessage("Version $versionLabel is available. Update now?")
            .setPositiveButton("Update Now") { _, _ ->
                lifecycleScope.launch {
                    updateManager.startUpdate(serverApkInfo)
                }
            }
        // Mandatory updates get no "Later" button.
        if (!serverApkInfo.mandatory) {
            builder.setNegativeButton("Later", null)
        }
        builder.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering before clearing the binding stops a late broadcast from reaching
        // refreshMotd, which writes to the binding.
        unregisterMotdReceiver()
        _binding = null
    }

    private fun registerMotdReceiver() {
        if (motdReceiver != null) return
        motdReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.sr.ghostnexus.MOTD_UPDATED") {
                    refreshMotd()
                }
            }
        }
        val filter = IntentFilter("com.sr.ghostnexus.MOTD_UPDATED")
        // On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(motdReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(motdReceiver, filter)
        }
    }

    private fun unregisterMotdReceiver() {
        motdReceiver?.let {
            // requireContext sits inside the try, so both a detached fragment and an unregistered
            // receiver are absorbed by the catch.
            try {
                requireContext().unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        motdReceiver = null
    }
}
