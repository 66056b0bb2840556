/*
 * A screen that scans nearby Wi-Fi access points, groups them by network name in a list, and draws
 * them on a band spectrum view. The flow starts in onViewCreated: checkPermissions leads to
 * startWiFiScan, and the results come back through the scan-results broadcast receiver to
 * scanSuccess or scanFailure. scanSuccess rebuilds wifiGroups, passes them to the adapter and
 * calls updateSpectrum. The isScanning flag and the scan button state are set before a scan and
 * restored on every success or failure path. The receiver is registered and unregistered around
 * the view's lifetime, and its callbacks write into the binding.
 */
package com.sr.ghostnexus.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.databinding.FragmentWifiAnalyzerBinding
import com.sr.ghostnexus.view.WifiSpectrumView

class WiFiAnalyzerFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentWifiAnalyzerBinding? = null
    private val binding get() = _binding!!
    private lateinit var wifiManager: WifiManager
    private lateinit var wifiAdapter: WiFiGroupedAdapter
    /**
     * Rebuilt on each successful scan and read by updateSpectrum, so switching band redraws the
     * last scan without rescanning.
     */
    private val wifiGroups = mutableListOf<WiFiNetworkGroup>()
    /**
     * Set just before startScan and cleared by scanSuccess or scanFailure; while true, the scan
     * button ignores taps.
     */
    private var isScanning = false
    /**
     * Starts on 5 GHz to match the toggle button that setupUI checks.
     */
    private var currentBand: WifiSpectrumView.Band = WifiSpectrumView.Band.BAND_5
    
    companion object {
        private const val PERMISSION_REQUEST_CODE = 1003
    }

    /**
     * Fires for every scan-results broadcast, including scans this fragment did not start, so the
     * list can refresh without a tap. A false EXTRA_RESULTS_UPDATED means no fresh results came
     * with the broadcast, and that is handled as a failure.
     */
    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            if (success) {
                scanSuccess()
            } else {
                scanFailure()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentWifiAnalyzerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The application context is used so the WifiManager does not hold on to the fragment's
        // context.
        wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        
        // The UI must be set up before checkPermissions, because that may call startWiFiScan at
        // once, and that method touches the scan button and the lateinit adapter.
        setupUI()
        checkPermissions()
        
        // Register receiver for WiFi scan results
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Registration without a handler delivers on the main thread after this method returns, so
        // a scan started above is still caught.
        requireContext().registerReceiver(wifiScanReceiver, intentFilter)
    }

    private fun setupUI() {
        // Each row tap shows that access point's details as a long toast.
        wifiAdapter = WiFiGroupedAdapter { network ->
            showNetworkDetails(network)
        }
        
        binding.wifiListRecycler.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = wifiAdapter
        }
        
        binding.scanButton.setOnClickListener {
            if (!isScanning) {
                startWiFiScan()
            }
        }
        
        binding.backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.band24.setOnClickListener {
            currentBand = WifiSpectrumView.Band.BAND_24
            updateSpectrum()
        }
        binding.band5.setOnClickListener {
            currentBand = WifiSpectrumView.Band.BAND_5
            updateSpectrum()
        }
        binding.band6.setOnClickListener {
            currentBand = WifiSpectrumView.Band.BAND_6
            updateSpectrum()
        }
        // Sets the visible selection only; the band listeners above are what change currentBand.
        binding.bandToggle.check(binding.band5.id)
        
        // Show current connection info
        displayCurrentConnection()
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request. If none is
     * missing, it scans straight away.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf<String>()
        
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_WIFI_STATE) 
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE)
        }
        
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CHANGE_WIFI_STATE) 
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE)
        }
        
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        
        if (permissions.isNotEmpty()) {
            // The fragment's own request, so that the result reaches onRequestPermissionsResult below.
            @Suppress("DEPRECATION")
            requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            startWiFiScan()
        }
    }

    /**
     * Fills the connection header only if ACCESS_WIFI_STATE is granted; otherwise the fields keep
     * what they showed before.
     */
    private fun displayCurrentConnection() {
        try {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_WIFI_STATE) 
                == PackageManager.PERMISSION_GRANTED) {
                val wifiInfo = wifiManager.connectionInfo
                // A networkId of -1 means the device is not associated with any network.
                if (wifiInfo.networkId != -1) {
                    // Scales the RSSI into 100 buckets (0 to 99), which is then shown as a
                    // percentage.
                    val level = WifiManager.calculateSignalLevel(wifiInfo.rssi, 100)
                    // The platform reports a decodable SSID wrapped in double quotes, so the
                    // quotes are stripped for display.
                    binding.currentNetworkName.text = wifiInfo.ssid?.replace("\"", "") ?: "Connected"
                    binding.currentNetworkStrength.text = "Signal: $level% (${wifiInfo.rssi} dBm)"
                    binding.currentNetworkSecurity.text = "Speed: ${wifiInfo.linkSpeed} Mbps - Ch ${getChannelFromFrequency(wifiInfo.frequency)}"
                } else {
                    binding.currentNetworkName.text = "Not Connected"
                    binding.currentNetworkStrength.text = "Signal: --"
                    binding.currentNetworkSecurity.text = "Speed: --"
                }
            }
        } catch (e: Exception) {
            binding.currentNetworkName.text = "Unable to get connection info"
            binding.currentNetworkStrength.text = "Signal: --"
            binding.currentNetworkSecurity.text = "Speed: --"
        }
    }

    /**
     * Checks, in order, that Wi-Fi is on, that location is on (Android 9+), that there is a
     * location permission and that CHANGE_WIFI_STATE is granted. Each failed check shows a toast
     * and returns before the button changes state. Otherwise it asks for a scan whose results
     * arrive later through wifiScanReceiver.
     */
    private fun startWiFiScan() {
        if (!wifiManager.isWifiEnabled) {
            Toast.makeText(requireContext(), "Please enable WiFi to scan networks", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android 9+, location services must be enabled
            if (!isLocationEnabled()) {
                Toast.makeText(requireContext(), "Enable Location services to scan WiFi on Android 9+", Toast.LENGTH_LONG).show()
                // Opens the system location settings; no scan is attempted on return unless the
                // user taps Scan again.
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
        }

        // Either fine or coarse location is accepted; the scan is blocked only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED && 
            ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "Location permission required for WiFi scanning", Toast.LENGTH_LONG).show()
            return
        }

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CHANGE_WIFI_STATE) 
            != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "WiFi state permission required for scanning", Toast.LENGTH_LONG).show()
            return
        }
        
        // The state is set before calling startScan so every failure path below can restore it
        // through scanFailure.
        isScanning = true
        binding.scanButton.text = "Scanning..."
        binding.scanButton.isEnabled = false
        
        // Try to start scan (startScan() is deprecated)
        try {
            @Suppress("DEPRECATION")
            val success = wifiManager.startScan()
            if (!success) {
                // Scan failed, update UI and show error
                scanFailure()
            }
        } catch (e: SecurityException) {
            Toast.makeText(requireContext(), "Permission denied: ${e.message}", Toast.LENGTH_LONG).show()
            scanFailure()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Scan failed: ${e.message}", Toast.LENGTH_LONG).show()
            scanFailure()
        }
    }

    /**
     * True if either the GPS or the network provider is on; a missing LocationManager counts as
     * disabled.
     */
    private fun isLocationEnabled(): Boolean {
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
               lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
    }

    /**
     * Reading scanResults can throw SecurityException without location permission. The finally
     * block re-enables the button whether or not the read worked.
     */
    private fun scanSuccess() {
        try {
            val results = wifiManager.scanResults
            updateWiFiList(results)
            displayCurrentConnection()
        } catch (e: SecurityException) {
            Toast.makeText(requireContext(), "Location permission required for WiFi scanning", Toast.LENGTH_SHORT).show()
        } finally {
            isScanning = false
            binding.scanButton.text = "Scan"
            binding.scanButton.isEnabled = true
        }
    }

    private fun scanFailure() {
        isScanning = false
        binding.scanButton.text = "Scan"
        binding.scanButton.isEnabled = true
        Toast.makeText(requireContext(), "WiFi scan failed", Toast.LENGTH_SHORT).show()
    }

    /**
     * Turns raw results into groups by SSID, each group's access points ordered strongest first,
     * and the groups ordered by their strongest access point. All blank-SSID results fall into one
     * "Hidden Network" group.
     */
    private fun updateWiFiList(results: List<ScanResult>) {
        wifiGroups.clear()
        
        // Get current connection BSSID for highlighting
        var currentBSSID: String? = null
        try {
            val wifiInfo = wifiManager.connectionInfo
            // Used to flag the access point the device is on; if the lookup throws, no row is
            // flagged.
            currentBSSID = wifiInfo.bssid
        } catch (e: Exception) {
            // Ignore
        }
        
        // Group networks by SSID
        val grouped = results
            .map { result ->
                WiFiNetworkInfo(
                    ssid = if (result.SSID.isNotEmpty()) result.SSID else "Hidden Network",
                    bssid = result.BSSID,
                    level = result.level,
                    frequency = result.frequency,
                    capabilities = result.capabilities,
                    isConnected = result.BSSID == currentBSSID,
                    colorIndex = 0
                )
            }
            .sortedByDescending { it.level }
            .groupBy { it.ssid }
            .map { (ssid, networks) ->
                WiFiNetworkGroup(
                    ssid = ssid,
                    networks = networks.sortedByDescending { it.level },
                    expanded = networks.any { it.isConnected } // Expand if connected
                )
            }
            .sortedByDescending { group -> 
                group.networks.maxOfOrNull { it.level } ?: -100 
            }
        
        // colorIndex becomes the group's rank, so every access point in one group shares a color:
        // in the strongest group it is 0, in the next 1, and so on.
        wifiGroups.addAll(grouped.mapIndexed { index, group ->
            group.copy(networks = group.networks.map { network ->
                network.copy(colorIndex = index)
            })
        })
        
        wifiAdapter.setGroups(wifiGroups)

        updateSpectrum()
    }

    /**
     * The summary counts only the selected band, using the same ranges as getBandFromFrequency.
     * The spectrum view gets every network together with the band to draw.
     */
    private fun updateSpectrum() {
        val allNetworks = wifiGroups.flatMap { it.networks }
        val count24 = allNetworks.count { it.frequency in 2412..2484 }
        val count5 = allNetworks.count { it.frequency in 5170..5825 }
        val count6 = allNetworks.count { it.frequency in 5925..7125 }
        val summary = when (currentBand) {
            WifiSpectrumView.Band.BAND_24 -> "2.4 GHz: $count24"
            WifiSpectrumView.Band.BAND_5 -> "5 GHz: $count5"
            WifiSpectrumView.Band.BAND_6 -> "6 GHz: $count6"
        }
        binding.bandSummary.text = "Nearby networks: $summary"
        binding.spectrumView.setBand(currentBand)
        binding.spectrumView.setNetworks(allNetworks)
    }

    private fun showNetworkDetails(network: WiFiNetworkInfo) {
        val details = """
            SSID: ${network.ssid}
            BSSID: ${network.bssid}
            Signal: ${network.level} dBm (${getSignalStrength(network.level)})
            Frequency: ${network.frequency} MHz
            Channel: ${getChannelFromFrequency(network.frequency)}
            Band: ${getBandFromFrequency(network.frequency)}
            Security: ${getSecurityType(network.capabilities)}
        """.trimIndent()
        
        Toast.makeText(requireContext(), details, Toast.LENGTH_LONG).show()
    }

    /**
     * Buckets RSSI in dBm by 10 dB steps from -50; for example, -65 fails the -60 check but passes
     * -70, so it is "Fair".
     */
    private fun getSignalStrength(level: Int): String {
        return when {
            level >= -50 -> "Excellent"
            level >= -60 -> "Good"
            level >= -70 -> "Fair"
            level >= -80 -> "Weak"
            else -> "Very Weak"
        }
    }

    /**
     * Returns 0 for frequencies outside all three band ranges. In the 2.4 GHz range, channels 1 to
     * 13 sit 5 MHz apart from 2412, and 2484 maps to 14.
     */
    private fun getChannelFromFrequency(frequency: Int): Int {
        return when {
            frequency in 2412..2484 -> {
                when (frequency) {
                    2412 -> 1
                    2417 -> 2
                    2422 -> 3
                    2427 -> 4
                    2432 -> 5
                    2437 -> 6
                    2442 -> 7
                    2447 -> 8
                    2452 -> 9
                    2457 -> 10
                    2462 -> 11
                    2467 -> 12
                    2472 -> 13
                    2484 -> 14
                    else -> ((frequency - 2412) / 5) + 1
                }
            }
            // 5 GHz channels are 5 MHz apart from a 5000 MHz base, so 5180 MHz gives channel 36
            // and 5825 MHz gives channel 165. 6 GHz channels count from 5950 MHz, so 5955 MHz gives 1.
            frequency in 5170..5825 -> ((frequency - 5000) / 5)
            // For example, 6115 MHz gives (6115 - 5950) / 5 = 33.
            frequency in 5925..7125 -> ((frequency - 5950) / 5)
            else -> 0
        }
    }

    private fun getBandFromFrequency(frequency: Int): String {
        return when {
            frequency in 2412..2484 -> "2.4 GHz"
            frequency in 5170..5825 -> "5 GHz"
            frequency in 5925..7125 -> "6 GHz"
            else -> "Unknown"
        }
    }

    /**
     * The checks run from most specific to least, because a string containing "WPA2" or "WPA3"
     * also contains "WPA".
     */
    private fun getSecurityType(capabilities: String): String {
        return when {
            capabilities.contains("WPA3") -> "WPA3"
            capabilities.contains("WPA2") -> "WPA2"
            capabilities.contains("WPA") -> "WPA"
            capabilities.contains("WEP") -> "WEP"
            else -> "Open"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array also passes all(), and startWiFiScan then checks the
            // permissions again itself.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                startWiFiScan()
            } else {
                Toast.makeText(requireContext(), 
                    "Permissions required for WiFi scanning. Please grant all permissions.", 
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The receiver is unregistered before the binding is cleared, so a late broadcast
            // cannot reach scanSuccess or scanFailure with no views. The catch covers the case
            // where it was never registered.
            requireContext().unregisterReceiver(wifiScanReceiver)
        } catch (e: Exception) {
            // Receiver was not registered
        }
        _binding = null
    }
}
