/*
 * Runs a foreground service that keeps the app's backend link and WireGuard tunnels alive in the
 * background. onCreate, and onStartCommand for any missing piece, start coroutine loops in one IO
 * scope: presence pings, socket keep-alive, battery-driven notification updates and timed tunnel
 * shuffling, plus a config fetch and an auto-connect attempt. Text from the HTTP fetch or the
 * socket passes shouldStoreConfig, then storeConfigIfChanged saves it and broadcasts
 * ACTION_MOTD_UPDATED. Every tunnel connect goes through buildConfigForConnect, which may rewrite
 * the DNS line of the stored config.
 */
package com.sr.ghostnexus.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.sr.ghostnexus.R
import com.sr.ghostnexus.battery.BatteryMonitor
import com.sr.ghostnexus.vpn.WireGuardManager
import com.sr.ghostnexus.vpn.WireGuardStorage
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.util.Collections
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class BackendForegroundService : Service() {

    /**
     * ACTION_MOTD_UPDATED is the broadcast sent after a new config string is saved under
     * "last_config"; NOTIFICATION_ID is shared by startForeground and updateNotification so
     * updates replace the same notification.
     */
    companion object {
        const val ACTION_MOTD_UPDATED = "com.sr.ghostnexus.MOTD_UPDATED"
        private const val CHANNEL_ID = "ghostnexus_service"
        private const val NOTIFICATION_ID = 2001
    }

    /**
     * SupervisorJob keeps one failing loop from cancelling its siblings; the whole scope is
     * cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var presenceJob: Job? = null
    private var keepAliveJob: Job? = null
    private var batteryJob: Job? = null
    private var shuffleJob: Job? = null
    private var backendSocket: BackendSocket? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    private lateinit var backendClient: BackendClient
    private var batteryMonitor: BatteryMonitor? = null
    private var lastBatteryLine: String? = null
    private lateinit var vpnStorage: WireGuardStorage
    private lateinit var vpnManager: WireGuardManager
    /**
     * Shuffle state, read and written only from the shuffle loop's coroutine; zero in
     * lastShuffleSwitchMs means no interval has been started yet.
     */
    private var lastShuffleSwitchMs: Long = 0L
    private var shuffleIndex: Int = 0
    private var shuffleOrder: List<String> = emptyList()
    /**
     * Hash of the sorted pool joined with "|", used by pickNextShuffle to notice that the set of
     * shuffle tunnels changed.
     */
    private var shuffleSetHash: Int = 0
    private var lastShuffleName: String? = null
    private var shuffleInProgress: Boolean = false

    override fun onCreate() {
        super.onCreate()
        backendClient = BackendClient(applicationContext)
        vpnStorage = WireGuardStorage(applicationContext)
        vpnManager = WireGuardManager.getInstance(applicationContext)
        registerNetworkCallback()
        DeviceId.getOrCreate(applicationContext)
        // startForeground runs before the loops start, so the ongoing notification exists before
        // any updateNotification call replaces it.
        startForeground(NOTIFICATION_ID, buildNotification())
        BackendWatchdog.schedule(applicationContext)
        ensureAutoConnect()
        startPresenceLoop()
        ensureWebSocket()
        startKeepAliveLoop()
        fetchConfigOnce()
        startBatteryMonitor()
        startShuffleLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("gn_prefs", MODE_PRIVATE)
        // The flag defaults to true, so the service keeps running unless it was explicitly turned
        // off.
        val enabled = prefs.getBoolean("bg_service_enabled", true)
        if (!enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Only pieces that are missing are started again, so repeated start commands do not
        // restart running loops; ensureAutoConnect runs on every start.
        if (presenceJob == null) {
            startPresenceLoop()
        }
        if (backendSocket == null) {
            ensureWebSocket()
        }
        if (keepAliveJob == null) {
            startKeepAliveLoop()
        }
        if (batteryMonitor == null) {
            startBatteryMonitor()
        }
        if (shuffleJob == null) {
            startShuffleLoop()
        }
        ensureAutoConnect()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    override fun onDestroy() {
        presenceJob?.cancel()
        keepAliveJob?.cancel()
        batteryJob?.cancel()
        shuffleJob?.cancel()
        batteryMonitor?.dispose()
        batteryMonitor = null
        backendSocket?.disconnect()
        backendSocket = null
        unregisterNetworkCallback()
        serviceScope.cancel()
        // The watchdog is scheduled again on teardown so the service can be brought back after
        // being stopped.
        BackendWatchdog.schedule(applicationContext)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startPresenceLoop() {
        presenceJob?.cancel()
        presenceJob = serviceScope.launch {
            while (isActive) {
                // Sends a presence ping with a fixed version string every 45 seconds; the empty
                // callback ignores the result.
                backendClient.pingPresence("1.3.5") { }
                delay(45_000)
            }
        }
    }

    private fun startKeepAliveLoop() {
        keepAliveJob?.cancel()
        keepAliveJob = serviceScope.launch {
            while (isActive) {
                // A null socket counts as a failed send, but forceReconnect on a null socket does
                // nothing, so recovery then waits for ensureWebSocket in onStartCommand.
                val sent = backendSocket?.sendKeepAlive() ?: false
                if (!sent) {
                    backendSocket?.forceReconnect()
                }
                delay(60_000)
            }
        }
    }

    private fun startBatteryMonitor() {
        // Disposing the old monitor and cancelling the old collector first keeps only one battery
        // collector updating the notification.
        batteryMonitor?.dispose()
        batteryMonitor = BatteryMonitor(applicationContext, serviceScope)
        batteryJob?.cancel()
        batteryJob = serviceScope.launch {
            val monitor = batteryMonitor ?: return@launch
            monitor.state.collect { state ->
                val level = state.levelPercent
                val status = state.status.label
                // Prefers the instant current and falls back to the average; if both are null the
                // text is "--".
                val ma = state.currentInstantMa ?: state.currentAverageMa
                val maText = ma?.let {
                    val sign = if (it >= 0) "+" else "-"
                    // The magnitude is truncated to an integer and the sign is written separately,
                    // e.g. -350.7 gives "-350 mA".
                    val value = abs(it).toInt()
                    "$sign${value} mA"
                } ?: "--"
                val rate = state.ratePercentPerHour
                val rateText = rate?.let {
                    val sign = if (it >= 0f) "+" else "-"
                    // One decimal place, e.g. a rate of 2.34 gives "+2.3%/h" and -0.05 gives
                    // "-0.1%/h".
                    val value = String.format("%.1f", abs(it))
                    "$sign$value%/h"
                } ?: "--"
                val line = "$level% - $status - $maText - $rateText"
                // The notification is only rebuilt when the text changes; since the VPN title is
                // read inside buildNotification, traffic figures refresh only on these battery
                // changes.
                if (line != lastBatteryLine) {
                    lastBatteryLine = line
                    updateNotification(line)
                }
            }
        }
    }

    private fun startShuffleLoop() {
        shuffleJob?.cancel()
        shuffleJob = serviceScope.launch {
            while (isActive) {
                maybeShuffleSwitch()
                // The loop ticks every 10 seconds, so a due switch happens at most about 10
                // seconds after its interval lapses.
                delay(10_000)
            }
        }
    }

    private fun ensureAutoConnect() {
        serviceScope.launch {
            try {
                // The auto-connect tunnel wins over the last active tunnel; with neither set or
                // without VPN permission nothing happens.
                var targetTunnel = vpnStorage.getAutoConnectTunnel()
                val activeTunnel = vpnStorage.getActiveTunnel()
                if (targetTunnel == null && activeTunnel == null) return@launch
                if (!vpnManager.hasVpnPermission()) return@launch
                if (targetTunnel == null) targetTunnel = activeTunnel
                if (targetTunnel == null) return@launch
                val running = vpnManager.backend.runningTunnelNames
                // If the tunnel is already running it is only recorded as active, so a restart of
                // the service does not bounce an up tunnel.
                if (running.contains(targetTunnel)) {
                    vpnStorage.setActiveTunnel(targetTunnel)
                    return@launch
                }
                val prefs = getSharedPreferences("vpn_security", MODE_PRIVATE)
                val config = buildConfigForConnect(targetTunnel, prefs)
                vpnManager.setState(targetTunnel, Tunnel.State.UP, config)
                vpnStorage.setActiveTunnel(targetTunnel)
            } catch (_: Exception) {
            }
        }
    }

    private suspend fun maybeShuffleSwitch() {
        val prefs = getSharedPreferences("vpn_security", MODE_PRIVATE)
        if (!prefs.getBoolean("shuffle_enabled", false)) return
        if (shuffleInProgress) return
        // Shuffling needs an auto-connect or active tunnel to exist, and the pool is sorted so the
        // same set always yields the same signature.
        if (!shouldAutoConnect(prefs)) return
        val pool = vpnStorage.getShuffleTunnels().toList().sorted()
        if (pool.isEmpty()) return
        // The stored interval is clamped to 5–60 minutes, e.g. 90 becomes 60, giving 3,600,000 ms.
        val intervalMin = prefs.getInt("shuffle_interval_min", 15).coerceIn(5, 60)
        val intervalMs = intervalMin * 60_000L
        val now = System.currentTimeMillis()
        // The first eligible tick only starts the timer, so the first switch comes one full
        // interval after shuffling becomes possible.
        if (lastShuffleSwitchMs == 0L) {
            lastShuffleSwitchMs = now
            return
        }
        if (now - lastShuffleSwitchMs < intervalMs) return
        // Without an active tunnel there is nothing to swap out, so no switch is attempted.
        val activeTunnel = vpnStorage.getActiveTunnel() ?: return
        val next = pickNextShuffle(pool, activeTunnel)
        shuffleInProgress = true
        try {
            // The time is recorded before the switch, so a failed switch still waits a whole
            // interval before the next try.
            lastShuffleSwitchMs = now
            // The current tunnel is taken down before the next one is brought up, so two tunnels
            // are never requested up at once.
            vpnManager.setState(activeTunnel, Tunnel.State.DOWN, null)
            val config = buildConfigForConnect(next, prefs)
            vpnManager.setState(next, Tunnel.State.UP, config)
            vpnStorage.setActiveTunnel(next)
        } catch (_: Exception) {
            // The current tunnel is already down, so it is brought back up rather than leaving the
            // device without one until the next interval.
            runCatching { vpnManager.setState(activeTunnel, Tunnel.State.UP, buildConfigForConnect(activeTunnel, prefs)) }
        } finally {
            // Cleared in finally so an exception cannot leave shuffling blocked for good.
            shuffleInProgress = false
        }
    }

    private fun fetchConfigOnce() {
        // Called at start and on each new default network; blank or rejected replies are dropped
        // without touching the saved value.
        backendClient.fetchConfig { config ->
            if (!config.isNullOrBlank() && shouldStoreConfig(config)) {
                storeConfigIfChanged(config)
            }
        }
    }

    private fun ensureWebSocket() {
        // Only one socket is created; onDestroy nulls it after disconnecting so a later start can
        // build a new one.
        if (backendSocket != null) return
        backendSocket = BackendSocket(
            context = applicationContext,
            appVersion = "1.3.5",
            onConfig = { config ->
                if (shouldStoreConfig(config)) {
                    storeConfigIfChanged(config)
                }
            }
        )
        backendSocket?.connect()
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Each time a default network becomes available, the socket reconnects and the config
            // is fetched again, covering switches between networks.
            override fun onAvailable(network: Network) {
                serviceScope.launch {
                    backendSocket?.forceReconnect()
                    fetchConfigOnce()
                }
            }
        }
        try {
            // A registration failure is swallowed, leaving networkCallback set, so
            // unregisterNetworkCallback still tries to remove it.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
        } catch (_: Exception) {
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        try {
            connectivityManager?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        } finally {
            // Cleared in finally so registerNetworkCallback can register again after a failed
            // unregister.
            networkCallback = null
        }
    }

    // Rejects socket status and noise messages; keeps JSON with known keys or longer free text.
    private fun shouldStoreConfig(raw: String): Boolean {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return false
        if (trimmed.startsWith("fail:", ignoreCase = true)) return false
        if (trimmed.startsWith("error", ignoreCase = true)) return false
        if (trimmed.startsWith("closing:", ignoreCase = true)) return false
        if (trimmed.startsWith("closed:", ignoreCase = true)) return false
        if (trimmed.startsWith("opening", ignoreCase = true)) return false
        if (trimmed.startsWith("ping", ignoreCase = true)) return false
        if (trimmed.startsWith("pong", ignoreCase = true)) return false
        if (trimmed.contains("keepalive ping timeout", ignoreCase = true)) return false
        // Plain text mentioning a timeout is dropped, but JSON containing the word is still
        // checked below.
        if (trimmed.contains("timeout", ignoreCase = true) && !trimmed.startsWith("{")) return false
        if (trimmed.contains("connection abort", ignoreCase = true)) return false
        if (trimmed.equals("open", ignoreCase = true)) return false
        if (trimmed.equals("ok", ignoreCase = true)) return false
        // JSON is kept only with one of four known keys, e.g. {"motd":"hi"} passes, {"status":1}
        // and malformed JSON do not.
        if (trimmed.startsWith("{")) {
            return try {
                val obj = JSONObject(trimmed)
                obj.has("motd") || obj.has("message") || obj.has("notice") || obj.has("config")
            } catch (_: Exception) {
                false
            }
        }
        // Free text must have at least 8 characters and some whitespace, e.g. "Server maintenance
        // tonight" passes while "connected" is rejected.
        if (trimmed.length < 8) return false
        return trimmed.any { it.isWhitespace() }
    }

    private fun storeConfigIfChanged(config: String) {
        val prefs = getSharedPreferences("gn_prefs", MODE_PRIVATE)
        val previous = prefs.getString("last_config", null)
        // An identical string is ignored, so repeats from socket and fetch do not send duplicate
        // broadcasts.
        if (previous == config) return
        prefs.edit().putString("last_config", config).apply()
        sendBroadcast(Intent(ACTION_MOTD_UPDATED))
    }

    private fun buildNotification(line: String = "Maintaining secure presence and notifications."): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ghost Nexus Service",
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel that already exists with the same ID leaves it unchanged, so calling
        // this on every update is harmless.
        manager.createNotificationChannel(channel)
        val vpnLine = buildVpnStatusLine()
        // The title shows the VPN line when there is one and falls back to the app name when there
        // is no active tunnel or the lookup failed.
        val title = if (vpnLine.isBlank()) "Ghost Nexus" else vpnLine
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(line: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(line))
    }

    private fun buildVpnStatusLine(): String {
        return try {
            val name = vpnStorage.getActiveTunnel() ?: return ""
            val running = vpnManager.backend.runningTunnelNames
            // An active tunnel that the backend does not report as running shows as disconnected
            // instead of showing stale counters.
            if (!running.contains(name)) return "VPN: DISCONNECTED"
            val stats = vpnManager.getStatistics(name)
            val rx = formatBytes(stats.totalRx())
            val tx = formatBytes(stats.totalTx())
            "VPN $name • In $rx • Out $tx"
        } catch (_: Exception) {
            ""
        }
    }

    private fun shouldAutoConnect(prefs: SharedPreferences): Boolean {
        val auto = vpnStorage.getAutoConnectTunnel()
        val active = vpnStorage.getActiveTunnel()
        // True when either an auto-connect or an active tunnel is stored; the prefs argument is
        // not read.
        return auto != null || active != null
    }

    private fun pickNextShuffle(pool: List<String>, activeTunnel: String): String {
        val signature = pool.joinToString("|").hashCode()
        // A new random order is made on first use and whenever the pool set changes; otherwise the
        // saved order and index carry over between switches.
        if (shuffleOrder.isEmpty() || shuffleSetHash != signature) {
            shuffleOrder = pool.toMutableList().apply { Collections.shuffle(this) }
            shuffleIndex = 0
            shuffleSetHash = signature
        }
        // With a single tunnel it is returned even when it is the active one.
        if (shuffleOrder.size == 1) return shuffleOrder.first().also { lastShuffleName = it }
        var candidate = shuffleOrder[shuffleIndex % shuffleOrder.size]
        var safety = 0
        // Skips the active and the last picked tunnel, checking at most one full round; e.g. order
        // [b,a,c], index 0, active b picks a and leaves the index at 2, so c comes next.
        while ((candidate == activeTunnel || candidate == lastShuffleName) && safety < shuffleOrder.size) {
            shuffleIndex = (shuffleIndex + 1) % shuffleOrder.size
            candidate = shuffleOrder[shuffleIndex]
            safety++
        }
        // The index moves past the chosen entry so the next call starts after it.
        shuffleIndex = (shuffleIndex + 1) % shuffleOrder.size
        lastShuffleName = candidate
        return candidate
    }

    private fun formatBytes(bytes: Long): String {
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        return when {
            // Binary units with one decimal, e.g. 1536 bytes gives "1.5 KB" and 500 gives "500 B".
            bytes >= gb -> String.format("%.1f GB", bytes / gb)
            bytes >= mb -> String.format("%.1f MB", bytes / mb)
            bytes >= kb -> String.format("%.1f KB", bytes / kb)
            else -> "$bytes B"
        }
    }

    private fun buildConfigForConnect(name: String, prefs: SharedPreferences): Config {
        val blocker = prefs.getBoolean("blocker_enabled", true)
        val customDnsEnabled = prefs.getBoolean("custom_dns_enabled", false)
        val customDnsValue = prefs.getString("custom_dns_value", "")?.trim().orEmpty()
        // Each known provider name maps to a fixed server list; any other or missing name uses the
        // default list.
        val blockerDns = if (blocker) {
            val provider = prefs.getString("blocker_provider", "Quad9 (Secure)") ?: "Quad9 (Secure)"
            when (provider) {
                "AdGuard" -> "94.140.14.14, 94.140.15.15"
                "AdGuard Family" -> "94.140.14.15, 94.140.15.16"
                "CleanBrowsing (Security)" -> "185.228.168.9, 185.228.169.9"
                "AdGuard DNS (Malware)" -> "94.140.14.140, 94.140.15.141"
                else -> "9.9.9.9, 149.112.112.112"
            }
        } else ""
        // The blocker, on by default, takes precedence over custom DNS; with neither, the stored
        // config is used unchanged.
        val dnsValue = when {
            blocker -> blockerDns
            customDnsEnabled -> customDnsValue
            else -> ""
        }
        if (dnsValue.isBlank()) return vpnStorage.loadConfig(name)
        val raw = vpnStorage.loadConfigText(name)
        val updated = applyCustomDns(raw, dnsValue)
        // The rewritten text is parsed again, so a malformed custom DNS value surfaces as a parse
        // exception to the caller.
        return Config.parse(ByteArrayInputStream(updated.toByteArray(Charsets.UTF_8)))
    }

    private fun applyCustomDns(configText: String, dnsValue: String): String {
        val servers = dnsValue.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (servers.isEmpty()) return configText
        val dnsLine = "DNS = ${servers.joinToString(", ")}"
        val lines = configText.lines().toMutableList()
        var inInterface = false
        var replaced = false
        var insertIndex = -1
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                // Marks where the [Interface] section ends, so a missing DNS line can be inserted
                // before the next section header.
                if (inInterface && !replaced && insertIndex == -1) {
                    insertIndex = i
                }
                inInterface = line.equals("[Interface]", ignoreCase = true)
                continue
            }
            // Any [Interface] line starting with "DNS" is replaced with the same new line, so
            // several DNS lines all become identical.
            if (inInterface && line.startsWith("DNS", ignoreCase = true)) {
                lines[i] = dnsLine
                replaced = true
            }
        }
        if (!replaced) {
            // When [Interface] is the last section or absent, the DNS line is appended at the end;
            // e.g. "[Interface]", "PrivateKey=…", "[Peer]" gets DNS inserted at index 2, before
            // [Peer].
            if (insertIndex == -1) insertIndex = lines.size
            lines.add(insertIndex, dnsLine)
        }
        return lines.joinToString("\n")
    }

}
