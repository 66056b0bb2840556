/*
 * Audits the device's security and privacy settings and shows them as a 0–100 privacy score.
 * runChecks runs when the view is created and on every resume. For each check it calls a probe
 * helper, records a weighted pass/risk/unknown signal and writes one coloured status line. The
 * probe helpers read Settings tables, system services, package metadata, sysfs files or a shell
 * command, and they turn failures into fallback values instead of throwing. Once every probe has
 * run, computeWeightedScore turns the collected signals into the score and summary text. All view
 * access goes through binding, which is valid only between onCreateView and onDestroyView.
 */
package com.sr.ghostnexus.ui

import android.Manifest
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentPrivacyBinding
import com.sr.ghostnexus.vpn.WireGuardManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrivacyFragment : Fragment() {

    /**
     * One scored check: weight is the most points it can earn; state true passes, false is a risk
     * and null is unknown and earns half its weight.
     */
    private data class WeightedSignal(
        val weight: Int,
        val state: Boolean?
    )

    /**
     * Result of the SELinux probe: enforced is tri-state like WeightedSignal.state, label is the
     * text shown, and source names which probe produced the answer.
     */
    private data class SelinuxStatus(
        val enforced: Boolean?,
        val label: String,
        val source: String
    )

    private var _binding: FragmentPrivacyBinding? = null
    /**
     * Throws if read while no view exists, so runChecks and the set*Line helpers must only run
     * between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPrivacyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The settings buttons only launch system screens; the new state is picked up because
        // onResume reruns the checks when the user comes back.
        binding.refreshPrivacyChecksButton.setOnClickListener { runChecks() }
        binding.openSecuritySettingsButton.setOnClickListener { openSettings(Settings.ACTION_SECURITY_SETTINGS) }
        binding.openDeveloperSettingsButton.setOnClickListener {
            openSettings(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        }
        binding.openVpnSettingsButton.setOnClickListener {
            openSettings(Settings.ACTION_VPN_SETTINGS)
        }
        binding.openNetworkSettingsButton.setOnClickListener {
            openSettings(Settings.ACTION_WIRELESS_SETTINGS)
        }
        binding.openPrivacySettingsButton.setOnClickListener {
            openSettings(Settings.ACTION_PRIVACY_SETTINGS)
        }
        binding.openLocationSettingsButton.setOnClickListener {
            openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        }

        runChecks()
    }

    override fun onResume() {
        super.onResume()
        runChecks()
    }

    /**
     * Runs every probe synchronously on the calling thread, including a file read and possibly a
     * process launch in getSelinuxStatus. Each check appends its signal before rendering its line,
     * so signals holds 22 entries with weights summing to 162 when the score is computed.
     */
    private fun runChecks() {
        val signals = mutableListOf<WeightedSignal>()

        fun addSignal(weight: Int, state: Boolean?) {
            signals += WeightedSignal(weight = weight, state = state)
        }

        val deviceSecure = isDeviceSecure()
        addSignal(16, deviceSecure)
        // setLine is used where the probe always returns a Boolean; setTriStateLine is used where
        // the result can be null and must show UNKNOWN.
        setLine(binding.checkDeviceSecure, "Screen lock", deviceSecure, "Enable strong lockscreen")

        val biometricReady = isBiometricReady()
        addSignal(4, biometricReady)
        setLine(
            binding.checkBiometric,
            "Biometric readiness",
            biometricReady,
            "Enroll biometric if available"
        )

        val patchStatus = evaluateSecurityPatchRecency()
        // The first value is nullable: a patch 181–540 days old or an unparsable date counts as
        // unknown and earns half of its 10 points.
        addSignal(10, patchStatus.first)
        setTriStateLine(binding.checkSecurityPatch, "Security patch level", patchStatus.first, patchStatus.second)

        val timeoutMs = getScreenTimeoutMs()
        // Passes only from 15 to 120 seconds inclusive. For example, 30000 ms passes as "30s",
        // 600000 ms is a risk, and a missing setting gives null (unknown).
        val timeoutState = timeoutMs?.let { it in 15_000L..120_000L }
        addSignal(4, timeoutState)
        setTriStateLine(
            binding.checkScreenTimeout,
            "Screen timeout",
            timeoutState,
            timeoutMs?.let { "${it / 1000}s (target 15s-120s)" } ?: "Unavailable"
        )

        val rootRisk = hasRootIndicators()
        // Inverted so that passing means no su path was found; the root check carries the largest
        // weight, 22.
        addSignal(22, !rootRisk)
        setLine(binding.checkRootRisk, "Root indicators", !rootRisk, "No suspicious su binaries")

        val selinux = getSelinuxStatus()
        addSignal(14, selinux.enforced)
        setSelinuxLine(selinux)

        val developerOptionsEnabled = isDeveloperOptionsEnabled()
        addSignal(7, !developerOptionsEnabled)
        setLine(
            binding.checkDeveloperOptions,
            "Developer options",
            !developerOptionsEnabled,
            "Disable when not needed"
        )

        val adbEnabled = isAdbEnabled()
        addSignal(10, !adbEnabled)
        setLine(binding.checkUsbDebugging, "USB debugging", !adbEnabled, "Keep disabled")

        val sideloadStatus = evaluateSideloadSources()
        addSignal(10, sideloadStatus.first)
        setLine(binding.checkUnknownApps, "Sideload sources", sideloadStatus.first, sideloadStatus.second)

        val debuggerAttached = Debug.isDebuggerConnected()
        addSignal(8, !debuggerAttached)
        setLine(binding.checkDebuggerAttached, "Debugger attached", !debuggerAttached, "No live debug hook")

        val mockLocationAppLabel = getMockLocationAppLabel()
        // Passes only when no mock location app is configured; the detail shows the app label when
        // one is set.
        addSignal(6, mockLocationAppLabel == null)
        setLine(
            binding.checkMockLocationApp,
            "Mock location app",
            mockLocationAppLabel == null,
            mockLocationAppLabel ?: "None configured"
        )

        val adbNetworkEnabled = isAdbNetworkEnabled()
        // Negated inside let so that an unreadable setting stays null (unknown) and is not turned
        // into a pass.
        addSignal(8, adbNetworkEnabled?.let { !it })
        setTriStateLine(
            binding.checkAdbNetwork,
            "ADB over network",
            adbNetworkEnabled?.let { !it },
            "Only allow for temporary debugging"
        )

        val accessibilityInfo = getEnabledServicesDetails(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // Passes only when zero distinct services are listed; the rows below come from the same
        // call.
        addSignal(8, accessibilityInfo.first == 0)
        setLine(
            binding.checkAccessibilityServices,
            "Accessibility services",
            accessibilityInfo.first == 0,
            if (accessibilityInfo.first == 0) "None enabled" else "${accessibilityInfo.first} enabled"
        )
        renderServiceList(binding.accessibilityListContainer, accessibilityInfo.second)

        // The notification listener list is read from Settings.Secure through its raw key string,
        // parsed the same way as the accessibility list.
        val notificationInfo = getEnabledServicesDetails("enabled_notification_listeners")
        addSignal(8, notificationInfo.first == 0)
        setLine(
            binding.checkNotificationListeners,
            "Notification listeners",
            notificationInfo.first == 0,
            if (notificationInfo.first == 0) "None enabled" else "${notificationInfo.first} enabled"
        )
        renderServiceList(binding.notificationListContainer, notificationInfo.second)

        val vpnConnected = isVpnConnected()
        addSignal(7, vpnConnected)
        setLine(binding.checkVpnConnected, "VPN active", vpnConnected, "Enable trusted tunnel")

        val privateDnsMode = getPrivateDnsMode()
        // Only "hostname" and "opportunistic" pass. "off", "unknown", "unsupported" and any other
        // value are risks; every mode except "off" and the two passing modes is shown as
        // "Unknown".
        val privateDnsEnabled = privateDnsMode == "hostname" || privateDnsMode == "opportunistic"
        addSignal(6, privateDnsEnabled)
        val privateDnsDetails = when (privateDnsMode) {
            "off" -> "Disabled"
            "opportunistic" -> "Opportunistic mode"
            "hostname" -> "Strict mode"
            else -> "Unknown"
        }
        setLine(binding.checkPrivateDns, "Private DNS mode", privateDnsEnabled, privateDnsDetails)

        val autoTimeEnabled = isAutoTimeEnabled()
        addSignal(2, autoTimeEnabled)
        setLine(binding.checkAutoTime, "Automatic time sync", autoTimeEnabled, "Use trusted network time")

        val locationEnabled = isLocationEnabled()
        addSignal(3, !locationEnabled)
        setLine(binding.checkLocationServices, "Location services", !locationEnabled, "Disable if not needed")

        val bluetoothEnabled = isBluetoothEnabled()
        addSignal(2, !bluetoothEnabled)
        setLine(binding.checkBluetooth, "Bluetooth radio", !bluetoothEnabled, "Disable when unused")

        val wifiBleScanAlwaysOn = isWifiBleScanningAlwaysOn()
        addSignal(4, wifiBleScanAlwaysOn?.let { !it })
        setTriStateLine(
            binding.checkWifiScanning,
            "Wi-Fi/BLE scanning always available",
            wifiBleScanAlwaysOn?.let { !it },
            "Disable always-on scanning"
        )

        val nfcEnabled = isNfcEnabled()
        addSignal(1, !nfcEnabled)
        setLine(binding.checkNfc, "NFC radio", !nfcEnabled, "Disable when unused")

        val overlayEnabled = canThisAppDrawOverlays()
        addSignal(2, overlayEnabled?.let { !it })
        setTriStateLine(
            binding.checkOverlayRisk,
            "Overlay permission (this app)",
            overlayEnabled?.let { !it },
            "Special access that can obscure screen content"
        )

        // Example: every check passes except screen lock (0 of 16) and SELinux is unknown (7 of
        // 14). That earns 162 − 16 − 7 = 139, and 139/162 ≈ 85.8, truncated to 85.
        val scorePercent = computeWeightedScore(signals)
        binding.privacyScoreLine.text = "Privacy Score: $scorePercent/100"

        // Bands are checked from highest to lowest, so 85 falls into "Good baseline" and anything
        // under 55 is high risk.
        binding.privacySummaryLine.text = when {
            scorePercent >= 90 -> "Hardened posture. Keep patching and minimize enabled radios."
            scorePercent >= 75 -> "Good baseline. Apply remaining hardening suggestions."
            scorePercent >= 55 -> "Moderate risk. Disable debug vectors and tighten network privacy."
            else -> "High risk. Lock screen, disable debugging, and remove root risk."
        }

        // trim removes the separating space when either build field is empty.
        val deviceIdentity = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        binding.privacyLastScanLine.text = "Last scan: ${formatNow()} - Device: $deviceIdentity"
    }

    /**
     * Returns 0 for an empty list so there is no division by zero. toInt truncates rather than
     * rounds, and coerceIn keeps the result in 0–100.
     */
    private fun computeWeightedScore(signals: List<WeightedSignal>): Int {
        if (signals.isEmpty()) return 0
        val totalWeight = signals.sumOf { it.weight.toDouble() }
        // Unknown signals count for half their weight.
        val earnedWeight = signals.sumOf { signal ->
            when (signal.state) {
                true -> signal.weight.toDouble()
                false -> 0.0
                null -> signal.weight * 0.5
            }
        }
        return ((earnedWeight / totalWeight) * 100.0).toInt().coerceIn(0, 100)
    }

    private fun openSettings(action: String) {
        // NEW_TASK opens the settings screen as its own task; any failure to start it, such as a
        // missing activity on this device, is caught and shown as a toast.
        val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(requireContext(), "Settings page unavailable on this device", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Two-state line: green for PASS, red for RISK, in the form "label: STATUS - hint".
     */
    private fun setLine(view: TextView, label: String, pass: Boolean, hint: String) {
        val status = if (pass) "PASS" else "RISK"
        view.text = "$label: $status - $hint"
        view.setTextColor(if (pass) 0xFF7CFC00.toInt() else 0xFFFF6B6B.toInt())
    }

    /**
     * Same format as setLine, but null renders as UNKNOWN in amber.
     */
    private fun setTriStateLine(view: TextView, label: String, pass: Boolean?, hint: String) {
        val status = when (pass) {
            true -> "PASS"
            false -> "RISK"
            null -> "UNKNOWN"
        }
        view.text = "$label: $status - $hint"
        val color = when (pass) {
            true -> 0xFF7CFC00.toInt()
            false -> 0xFFFF6B6B.toInt()
            null -> 0xFFF6C453.toInt()
        }
        view.setTextColor(color)
    }

    private fun setSelinuxLine(status: SelinuxStatus) {
        val statusLabel = when (status.enforced) {
            true -> "PASS"
            false -> "RISK"
            null -> "UNKNOWN"
        }
        // The line also shows which probe produced the answer, so a user can tell a sysfs reading
        // from the reflection fallback.
        binding.checkSelinux.text = "SELinux enforcement: $statusLabel - ${status.label} (${status.source})"
        binding.checkSelinux.setTextColor(
            when (status.enforced) {
                true -> 0xFF7CFC00.toInt()
                false -> 0xFFFF6B6B.toInt()
                null -> 0xFFF6C453.toInt()
            }
        )
    }

    private fun formatNow(): String {
        // Uses the default time zone; Locale.US keeps the digits and separators fixed whatever the
        // device language.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    private fun isDeviceSecure(): Boolean {
        val km = requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True when a PIN, pattern or password lock is set, or the SIM is locked.
        return km.isDeviceSecure
    }

    /**
     * Counts as ready when the device reports fingerprint hardware and has a secure keyguard;
     * other biometric kinds are not queried.
     */
    private fun isBiometricReady(): Boolean {
        val hasBiometricHardware = requireContext().packageManager
            .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        if (!hasBiometricHardware) return false
        val km = requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return km.isDeviceSecure
    }

    /**
     * Strict parsing rejects malformed dates, and an exception falls back to unknown with the raw
     * string. Ages up to 180 days pass, 181–540 days are unknown and older ones are risks. A date
     * in the future gives a negative age and therefore passes.
     */
    private fun evaluateSecurityPatchRecency(): Pair<Boolean?, String> {
        val patch = Build.VERSION.SECURITY_PATCH
        if (patch.isNullOrBlank()) return Pair(null, "Unknown")

        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.isLenient = false
            val patchDate = sdf.parse(patch) ?: return Pair(null, patch)
            val ageDays = (System.currentTimeMillis() - patchDate.time) / DateUtils.DAY_IN_MILLIS
            val modelName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

            when {
                ageDays <= 180 -> Pair(true, "$patch (${ageDays}d old) - current cadence looks good on $modelName")
                ageDays <= 540 -> Pair(null, "$patch (${ageDays}d old) - may still be latest for $modelName")
                else -> Pair(false, "$patch (${ageDays}d old) - likely stale even for $modelName")
            }
        } catch (_: Exception) {
            Pair(null, patch)
        }
    }

    private fun getScreenTimeoutMs(): Long? {
        return try {
            // getLong without a default throws when the setting is absent, which maps to null and
            // so to UNKNOWN.
            Settings.System.getLong(requireContext().contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch (_: Exception) {
            null
        }
    }

    private fun isAutoTimeEnabled(): Boolean {
        return try {
            // A missing setting reads as the default 0, so disabled and unreadable both give
            // false.
            Settings.Global.getInt(requireContext().contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Tries three sources in order: sysfs, the getenforce binary, then hidden framework methods. A
     * source that throws falls through to the next one. If the sysfs file exists but holds
     * something other than "1" or "0", the method returns unknown without trying the later
     * sources.
     */
    private fun getSelinuxStatus(): SelinuxStatus {
        try {
            val selinuxFile = File("/sys/fs/selinux/enforce")
            if (selinuxFile.exists()) {
                return when (selinuxFile.readText().trim()) {
                    "1" -> SelinuxStatus(enforced = true, label = "Enforcing", source = "/sys/fs/selinux/enforce")
                    "0" -> SelinuxStatus(enforced = false, label = "Permissive", source = "/sys/fs/selinux/enforce")
                    else -> SelinuxStatus(enforced = null, label = "Unknown value", source = "/sys/fs/selinux/enforce")
                }
            }
        } catch (_: Exception) {
            // Try next source.
        }

        try {
            // stderr is merged into the output, so error text from the command ends up in the
            // "Unrecognized" label rather than being lost.
            val output = ProcessBuilder("/system/bin/getenforce")
                .redirectErrorStream(true)
                .start()
                .inputStream
                .bufferedReader()
                .use { it.readText() }
                .trim()
                .lowercase(Locale.US)

            return when {
                output.contains("enforcing") -> SelinuxStatus(enforced = true, label = "Enforcing", source = "getenforce")
                output.contains("permissive") -> SelinuxStatus(enforced = false, label = "Permissive", source = "getenforce")
                output.contains("disabled") -> SelinuxStatus(enforced = false, label = "Disabled", source = "getenforce")
                else -> SelinuxStatus(enforced = null, label = "Unrecognized: $output", source = "getenforce")
            }
        } catch (_: Exception) {
            // Try next source.
        }

        return try {
            // Reflection on a framework class that is not part of the public SDK. Catching
            // Throwable means any failure of the lookup or the invoke ends in the "Unable to
            // verify" status.
            val selinuxClass = Class.forName("android.os.SELinux")
            val isEnabled = selinuxClass.getMethod("isSELinuxEnabled").invoke(null) as? Boolean

            // A null result (not a Boolean) is not treated as disabled and goes on to the
            // enforcement query.
            if (isEnabled == false) {
                SelinuxStatus(enforced = false, label = "Disabled", source = "framework API")
            } else {
                val isEnforced = selinuxClass.getMethod("isSELinuxEnforced").invoke(null) as? Boolean
                when (isEnforced) {
                    true -> SelinuxStatus(enforced = true, label = "Enforcing", source = "framework API")
                    false -> SelinuxStatus(enforced = false, label = "Permissive", source = "framework API")
                    null -> SelinuxStatus(enforced = null, label = "Unknown", source = "framework API")
                }
            }
        } catch (_: Throwable) {
            SelinuxStatus(enforced = null, label = "Unable to verify", source = "no reliable source")
        }
    }

    private fun isDeveloperOptionsEnabled(): Boolean {
        return try {
            // The default of 0 means an absent setting reads as disabled; the same holds for the
            // ADB check below.
            Settings.Global.getInt(
                requireContext().contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) == 1
        } catch (_: Exception) {
            false
        }
    }

    private fun isAdbEnabled(): Boolean {
        return try {
            Settings.Global.getInt(requireContext().contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    private fun isAdbNetworkEnabled(): Boolean? {
        return try {
            // getInt with a default does not throw for a missing key, so null comes only from an
            // exception thrown elsewhere in the call.
            Settings.Global.getInt(requireContext().contentResolver, "adb_wifi_enabled", 0) == 1
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Flags a source when its package is installed and it declares REQUEST_INSTALL_PACKAGES in its
     * manifest; whether the user has granted install permission is not checked. The check passes
     * only when no listed package qualifies.
     */
    private fun evaluateSideloadSources(): Pair<Boolean, String> {
        val riskySources = listOf(
            "Chrome" to "com.android.chrome",
            "Files by Google" to "com.google.android.apps.nbu.files",
            "Galaxy Store" to "com.sec.android.app.samsungapps",
            "Samsung My Files" to "com.sec.android.app.myfiles",
            "Google Play Store" to "com.android.vending",
            "Mi File Manager" to "com.mi.android.globalFileexplorer",
            "Huawei AppGallery" to "com.huawei.appmarket",
            "OPPO File Manager" to "com.coloros.filemanager",
            "Xiaomi Package Installer" to "com.miui.packageinstaller"
        )

        val capableSources = riskySources.filter { (_, pkg) ->
            if (!isPackageInstalled(pkg)) return@filter false
            val packageInfo = getPackageInfoCompat(pkg) ?: return@filter false
            packageInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
        }.map { it.first }

        return if (capableSources.isEmpty()) {
            Pair(true, "No common installer source with install permission detected")
        } else {
            Pair(false, "Potential installer sources: ${capableSources.joinToString(", ")}")
        }
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            requireContext().packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun getPackageInfoCompat(packageName: String): PackageInfo? {
        return try {
            val pm = requireContext().packageManager
            // API 33 and later take PackageInfoFlags; older releases use the deprecated int
            // overload with the same GET_PERMISSIONS bit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun isVpnConnected(): Boolean {
        return try {
            // Only tunnels reported by this app's WireGuard backend count; a VPN from another app
            // does not, and any exception reads as not connected.
            WireGuardManager.getInstance(requireContext()).backend.runningTunnelNames.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    private fun getPrivateDnsMode(): String {
        // Private DNS exists from Android P onward; older releases return "unsupported", which
        // runChecks scores as a risk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unsupported"
        return try {
            Settings.Global.getString(requireContext().contentResolver, "private_dns_mode") ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun isLocationEnabled(): Boolean {
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Location counts as on if either the GPS or the network provider is enabled.
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) {
            false
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return try {
            // A device without Bluetooth has no default adapter, so it reports disabled and the
            // check passes. Only SecurityException is caught here.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            adapter.isEnabled
        } catch (_: SecurityException) {
            false
        }
    }

    private fun isWifiBleScanningAlwaysOn(): Boolean? {
        return try {
            val wifiAlways = Settings.Global.getInt(requireContext().contentResolver, "wifi_scan_always_enabled", 0) == 1
            val bleAlways = Settings.Global.getInt(requireContext().contentResolver, "ble_scan_always_enabled", 0) == 1
            // True if either Wi-Fi or BLE always-on scanning is set; runChecks inverts this so
            // that neither being set passes.
            wifiAlways || bleAlways
        } catch (_: Exception) {
            null
        }
    }

    private fun isNfcEnabled(): Boolean {
        return try {
            // A null adapter means no NFC hardware, which reads as disabled.
            val adapter = NfcAdapter.getDefaultAdapter(requireContext()) ?: return false
            adapter.isEnabled
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The setting holds colon-separated flattened component names. Blank and duplicate entries are
     * dropped before counting, so "a/.X:a/.X::b/.Y" counts 2. Any exception returns a count of 0
     * with a single "Unavailable" label.
     */
    private fun getEnabledServicesDetails(settingName: String): Pair<Int, List<String>> {
        return try {
            val raw = Settings.Secure.getString(requireContext().contentResolver, settingName)
            if (raw.isNullOrBlank()) return Pair(0, emptyList())

            val entries = raw.split(':').filter { it.isNotBlank() }.distinct()
            val labels = entries.map { flattened ->
                val component = ComponentName.unflattenFromString(flattened)
                // Entries that do not parse as a component are shown as their raw text.
                if (component == null) {
                    flattened
                } else {
                    resolveComponentLabel(component)
                }
            }
            Pair(entries.size, labels)
        } catch (_: Exception) {
            Pair(0, listOf("Unavailable"))
        }
    }

    private fun renderServiceList(container: LinearLayout, items: List<String>) {
        // Clears rows from the previous run first, since runChecks calls this on every resume.
        container.removeAllViews()
        if (items.isEmpty()) return

        items.forEach { label ->
            val row = TextView(requireContext())
            row.text = "\u2022 $label"
            row.textSize = 12f
            row.setTextColor(0xFFBFBFBF.toInt())
            row.setPadding(8, 4, 8, 4)
            container.addView(row)
        }
    }

    /**
     * Shows the app label, followed by the service label in parentheses when the two differ
     * ignoring case. If the package cannot be resolved, it falls back to
     * "package/SimpleClassName".
     */
    private fun resolveComponentLabel(component: ComponentName): String {
        val pm = requireContext().packageManager
        return try {
            val appInfo = pm.getApplicationInfo(component.packageName, 0)
            val appLabel = pm.getApplicationLabel(appInfo).toString()
            val serviceLabel = getServiceLabel(pm, component)
            if (serviceLabel == null || serviceLabel.equals(appLabel, ignoreCase = true)) {
                appLabel
            } else {
                "$appLabel ($serviceLabel)"
            }
        } catch (_: Exception) {
            "${component.packageName}/${component.className.substringAfterLast('.')}"
        }
    }

    private fun getServiceLabel(pm: PackageManager, component: ComponentName): String? {
        return try {
            val serviceInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getServiceInfo(component, PackageManager.ComponentInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getServiceInfo(component, 0)
            }
            // If loading the service info fails, the simple class name is used instead; it then
            // counts as a differing label in resolveComponentLabel.
            serviceInfo.loadLabel(pm)?.toString()
        } catch (_: Exception) {
            component.className.substringAfterLast('.')
        }
    }

    /**
     * Returns null when no mock location app is set. Otherwise it returns the app label, or the
     * raw package name if the label cannot be loaded.
     */
    private fun getMockLocationAppLabel(): String? {
        val selected = try {
            Settings.Secure.getString(requireContext().contentResolver, "mock_location_app")
        } catch (_: Exception) {
            null
        }
        if (selected.isNullOrBlank()) return null

        return try {
            val pm = requireContext().packageManager
            val appInfo = pm.getApplicationInfo(selected, 0)
            pm.getApplicationLabel(appInfo).toString()
        } catch (_: Exception) {
            selected
        }
    }

    private fun canThisAppDrawOverlays(): Boolean? {
        return try {
            // Reports only this app's own overlay permission; an exception yields null, which is
            // shown as UNKNOWN.
            Settings.canDrawOverlays(requireContext())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Any single listed path existing on the filesystem counts as a root indicator.
     */
    private fun hasRootIndicators(): Boolean {
        val suPaths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/mu"
        )
        return suPaths.any { File(it).exists() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the view hierarchy is not held after it is destroyed; binding
        // throws until the next onCreateView.
        _binding = null
    }
}
