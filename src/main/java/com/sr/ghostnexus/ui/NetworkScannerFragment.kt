/*
 * Shows the device's current connection details and sweeps its local subnet for hosts that answer,
 * listing them in a RecyclerView. On view creation it wires the buttons, writes the connection
 * summary and requests any missing Wi-Fi or network-state permissions. The scan button starts a
 * coroutine on lifecycleScope that probes addresses on the IO dispatcher and appends each hit to
 * the shared deviceList on Main, notifying the adapter per insert. isScanning blocks overlapping
 * scans and is reset in a finally block. The binding is valid only between onCreateView and
 * onDestroyView.
 */
package com.sr.ghostnexus.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.databinding.FragmentNetworkScannerBinding
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkScannerFragment : Fragment() {
    
    private var _binding: FragmentNetworkScannerBinding? = null
    /**
     * Throws if read after onDestroyView, which is why the scan's cleanup reads _binding directly
     * instead.
     */
    private val binding get() = _binding!!
    
    private lateinit var deviceAdapter: NetworkDeviceAdapter
    /**
     * The adapter holds this same list instance, so every change must run on the main thread and
     * be followed by a matching notify call.
     */
    private val deviceList = mutableListOf<NetworkDevice>()
    private var isScanning = false
    
    companion object {
        private const val PERMISSION_REQUEST_CODE = 1001
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentNetworkScannerBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupUI()
        checkPermissions()
    }
    
    private fun setupUI() {
        // Passing deviceList itself means later clear and add calls change what the adapter shows
        // without handing it a new list.
        deviceAdapter = NetworkDeviceAdapter(deviceList)
        binding.devicesRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = deviceAdapter
        }
        
        binding.scanButton.setOnClickListener {
            if (!isScanning) {
                startNetworkScan()
            }
        }
        
        binding.backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        
        // Display current network information
        displayNetworkInfo()
    }
    
    private fun checkPermissions() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
        
        // Keeps only permissions not yet granted, so the request is made only when at least one is
        // missing.
        val missingPermissions = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
        }
        
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(requireActivity(), missingPermissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }
    
    private fun displayNetworkInfo() {
        try {
            val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            // Null when there is no active network; none of the transport branches then match and
            // only the Local IP line, if any, is shown.
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            
            val networkInfo = StringBuilder()
            
            // Get local IP
            val localIP = getLocalIPAddress()
            if (localIP != null) {
                networkInfo.append("Local IP: $localIP\n")
            }
            
            // Wi-Fi is tested first, so a network reporting several transports is labelled WiFi.
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                networkInfo.append("Connection: WiFi\n")
                
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_WIFI_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val wifiInfo = wifiManager.connectionInfo
                    val ssid = wifiInfo.ssid
                    networkInfo.append("SSID: $ssid\n")
                } else {
                    networkInfo.append("SSID: Permission required\n")
                }
            } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                networkInfo.append("Connection: Mobile Data\n")
            } else if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                networkInfo.append("Connection: Ethernet\n")
            } else if (networkCapabilities != null) {
                networkInfo.append("Connection: Unknown\n")
            }
            
            // trim drops the trailing newline; the text is empty when there is neither an IP nor
            // an active network.
            binding.networkInfo.text = networkInfo.toString().trim()
        } catch (e: Exception) {
            binding.networkInfo.text = "Unable to get network information"
        }
    }
    
    private fun getLocalIPAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
        return null
    }
    
    private fun startNetworkScan() {
        // Second guard besides the click listener, so a direct call cannot start a parallel scan.
        if (isScanning) return
        
        val localIP = getLocalIPAddress()
        if (localIP == null) {
            Toast.makeText(requireContext(), "Unable to determine local IP address", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Busy state is set on the main thread before the coroutine launches, so a quick second
        // tap sees it.
        isScanning = true
        binding.scanButton.text = "Scanning..."
        binding.scanButton.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        // Old results are cleared and the adapter told to redraw before new entries are inserted
        // one by one.
        deviceList.clear()
        deviceAdapter.notifyDataSetChanged()
        
        lifecycleScope.launch {
            try {
                scanNetwork(localIP)
            } finally {
                // Runs even when the scan is cancelled or fails, so the button and progress bar
                // always return to their idle state. lifecycleScope is tied to the fragment, so
                // removing the fragment cancels the scan; one that outlives the view only resets
                // the flag.
                withContext(Dispatchers.Main) {
                    isScanning = false
                    // The view may have been destroyed while the scan ran; the flag is still
                    // reset, but views are left untouched.
                    val binding = _binding ?: return@withContext
                    binding.scanButton.text = "Scan Network"
                    binding.scanButton.isEnabled = true
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }
    
    private suspend fun scanNetwork(localIP: String) {
        val subnet = localIP.substring(0, localIP.lastIndexOf('.'))
        
        withContext(Dispatchers.IO) {
            // Add this device first
            withContext(Dispatchers.Main) {
                deviceList.add(NetworkDevice(localIP, "This Device", true, 0))
                deviceAdapter.notifyItemInserted(deviceList.size - 1)
            }
            
            // Probes run one after another, each waiting up to 1000 ms, so a quiet subnet takes
            // roughly 253 seconds plus any hostname lookups.
            for (i in 1..254) {
                val targetIP = "$subnet.$i"
                if (targetIP == localIP) continue // Skip our own IP
                
                try {
                    val inetAddress = InetAddress.getByName(targetIP)
                    // Response time is wall-clock time around isReachable, so it includes the
                    // probe's own overhead.
                    val startTime = System.currentTimeMillis()
                    val isReachable = inetAddress.isReachable(1000) // 1 second timeout
                    val responseTime = System.currentTimeMillis() - startTime
                    
                    if (isReachable) {
                        var hostname = "Unknown Device"
                        try {
                            // canonicalHostName returns the address text itself when reverse
                            // lookup fails, which the insert below shows as "Unknown Device".
                            hostname = inetAddress.canonicalHostName
                        } catch (e: Exception) {
                            // Keep default hostname
                        }
                        
                        // Switches to Main because deviceList and the adapter are only touched on
                        // the UI thread.
                        withContext(Dispatchers.Main) {
                            deviceList.add(NetworkDevice(targetIP, if (hostname != targetIP) hostname else "Unknown Device", true, responseTime))
                            deviceAdapter.notifyItemInserted(deviceList.size - 1)
                        }
                    }
                } catch (e: Exception) {
                    // Host not reachable, continue
                }
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment stops referencing the destroyed view hierarchy; later
        // reads must go through _binding.
        _binding = null
    }
}
