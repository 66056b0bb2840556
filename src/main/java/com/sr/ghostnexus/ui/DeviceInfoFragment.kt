/*
 * Builds a read-only device report, grouped into titled sections, and shows it in a RecyclerView.
 * When the view is created, the adapter is wired to a shared list. collectDeviceInfo then refills
 * that list from Build fields, system services, StatFs and /proc/cpuinfo, and notifies the adapter
 * once. Each helper turns one value into display text. The network, CPU and root helpers catch
 * exceptions and fall back to a default, so a failing lookup only changes its own row. The Network
 * section is added only when both phone-state permissions are already granted.
 */
package com.sr.ghostnexus.ui

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.sr.ghostnexus.adapter.DeviceInfoAdapter
import com.sr.ghostnexus.databinding.FragmentDeviceInfoBinding
import com.sr.ghostnexus.model.DeviceInfoItem
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.math.pow
import kotlin.math.sqrt

class DeviceInfoFragment : Fragment() {

    /**
     * This field is non-null only between onCreateView and onDestroyView; reading binding outside
     * that window throws a NullPointerException.
     */
    private var _binding: FragmentDeviceInfoBinding? = null
    private val binding get() = _binding!!

    private lateinit var deviceInfoAdapter: DeviceInfoAdapter
    /**
     * The adapter holds this same list instance, so collectDeviceInfo changes it in place rather
     * than replacing it. The list lives on the fragment, so it survives view recreation.
     */
    private val deviceInfoList = mutableListOf<DeviceInfoItem>()

    companion object {
        private const val PERMISSION_REQUEST_CODE = 123
        // All of these must be granted for the Network section to appear; if either is missing,
        // that whole section is left out.
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentDeviceInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupBackButton()
        // The adapter must be set up first: deviceInfoAdapter is lateinit, and collectDeviceInfo
        // ends by calling notifyDataSetChanged on it.
        setupDeviceInfoList()
        collectDeviceInfo()
    }

    private fun setupBackButton() {
        binding.backButton.setOnClickListener {
            // Pops the top entry of the parent manager's back stack asynchronously, returning to
            // whatever screen pushed this one.
            parentFragmentManager.popBackStack()
        }
    }

    private fun setupDeviceInfoList() {
        // The adapter gets the live list by reference, so later add and clear calls show up once
        // it is notified.
        deviceInfoAdapter = DeviceInfoAdapter(deviceInfoList)
        binding.deviceInfoRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = deviceInfoAdapter
        }
    }

    private fun collectDeviceInfo() {
        // The list persists across view recreation, so without this clear each new onViewCreated
        // would append a second copy of every section.
        deviceInfoList.clear()

        // Basic Device Information
        deviceInfoList.add(
            DeviceInfoItem(
                "Device",
                listOf(
                    "Model: ${Build.MODEL}",
                    "Manufacturer: ${Build.MANUFACTURER}",
                    "Device: ${Build.DEVICE}",
                    "Product: ${Build.PRODUCT}",
                    "Hardware: ${Build.HARDWARE}",
                    "Brand: ${Build.BRAND}",
                    "Board: ${Build.BOARD}",
                    "Serial: ${Build.SERIAL}"
                )
            )
        )

        // Android Version Information
        deviceInfoList.add(
            DeviceInfoItem(
                "System",
                listOf(
                    "Android Version: ${Build.VERSION.RELEASE}",
                    "SDK Level: ${Build.VERSION.SDK_INT}",
                    "Security Patch: ${Build.VERSION.SECURITY_PATCH}",
                    "Build ID: ${Build.ID}",
                    "Build Type: ${Build.TYPE}",
                    "Build Tags: ${Build.TAGS}",
                    "Build Time: ${Build.TIME}",
                    "Build User: ${Build.USER}"
                )
            )
        )

        // Hardware Information
        deviceInfoList.add(
            DeviceInfoItem(
                "Hardware",
                listOf(
                    "CPU: ${Runtime.getRuntime().availableProcessors()} cores",
                    "Architecture: ${Build.SUPPORTED_ABIS[0]}",
                    "RAM: ${getTotalRAM()}",
                    "Storage: ${getTotalStorage()}",
                    "Available RAM: ${getAvailableRAM()}",
                    "Available Storage: ${getAvailableStorage()}",
                    "CPU Architecture: ${System.getProperty("os.arch")}",
                    "CPU Model: ${getCpuModel()}"
                )
            )
        )

        // Display Information
        deviceInfoList.add(
            DeviceInfoItem(
                "Display",
                listOf(
                    "Resolution: ${getScreenResolution()}",
                    "Density: ${resources.displayMetrics.densityDpi} dpi",
                    "Refresh Rate: ${getRefreshRate()} Hz",
                    "Screen Size: ${getScreenSize()}",
                    "Screen Density: ${resources.displayMetrics.density}",
                    "Screen Width: ${resources.displayMetrics.widthPixels}px",
                    "Screen Height: ${resources.displayMetrics.heightPixels}px",
                    "Screen XDpi: ${resources.displayMetrics.xdpi}",
                    "Screen YDpi: ${resources.displayMetrics.ydpi}"
                )
            )
        )

        // Network Information (if permissions allow)
        if (hasRequiredPermissions()) {
            // Sections keep their insertion order, so without permission the list goes straight
            // from Display to Security.
            deviceInfoList.add(
                DeviceInfoItem(
                    "Network",
                    listOf(
                        "WiFi MAC: ${getWifiMacAddress()}",
                        "Bluetooth MAC: ${getBluetoothMacAddress()}",
                        "Network Type: ${getNetworkType()}",
                        "Network Subtype: ${getNetworkSubtype()}",
                        "Network Operator: ${getNetworkOperator()}",
                        "Network Country: ${getNetworkCountry()}",
                        "Network Roaming: ${isNetworkRoaming()}"
                    )
                )
            )
        }

        // Security Information
        deviceInfoList.add(
            DeviceInfoItem(
                "Security",
                listOf(
                    "Encryption: ${getEncryptionStatus()}",
                    "Bootloader: ${Build.BOOTLOADER}",
                    "Fingerprint: ${Build.FINGERPRINT}",
                    "Security Patch: ${Build.VERSION.SECURITY_PATCH}",
                    "Is Emulator: ${isEmulator()}",
                    "Is Rooted: ${isRooted()}"
                )
            )
        )

        // A full rebind is used because the entire list was rebuilt, not a single item.
        deviceInfoAdapter.notifyDataSetChanged()
    }

    private fun hasRequiredPermissions(): Boolean {
        // all returns true only if every listed permission is granted; one denial makes the whole
        // check false.
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun getTotalRAM(): String {
        val totalRAM = memoryInfo().totalMem
        // totalMem is in bytes, so this is Long division that truncates to whole MiB. For example,
        // 8,000,000,000 bytes / 1,048,576 gives 7629 MB.
        return "${totalRAM / (1024 * 1024)} MB"
    }

    /** The device's physical memory, as the system reports it; the app's own heap is far smaller. */
    private fun memoryInfo() = ActivityManager.MemoryInfo().also {
        // getMemoryInfo fills the passed object in place, and also returns that same filled
        // object.
        requireContext().getSystemService(ActivityManager::class.java).getMemoryInfo(it)
    }

    private fun getTotalStorage(): String {
        // StatFs measures only the filesystem that holds the app's internal files directory, not
        // every partition on the device.
        val stat = StatFs(requireContext().filesDir.path)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        // Both factors are Long, so large volumes do not overflow the multiplication.
        val totalSize = totalBlocks * blockSize
        // Truncates to whole GiB: 64,000,000,000 bytes / 1,073,741,824 gives 59 GB, not 64.
        return "${totalSize / (1024 * 1024 * 1024)} GB"
    }

    private fun getAvailableRAM(): String {
        val availableRAM = memoryInfo().availMem
        return "${availableRAM / (1024 * 1024)} MB"
    }

    private fun getAvailableStorage(): String {
        val stat = StatFs(requireContext().filesDir.path)
        val blockSize = stat.blockSizeLong
        // availableBlocksLong counts only blocks usable by this app, so it can be smaller than the
        // raw free-block count.
        val availableBlocks = stat.availableBlocksLong
        val availableSize = availableBlocks * blockSize
        return "${availableSize / (1024 * 1024 * 1024)} GB"
    }

    private fun getCpuModel(): String {
        return try {
            // Runs cat as a separate process and reads its standard output line by line.
            val process = Runtime.getRuntime().exec("cat /proc/cpuinfo")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            try {
                // also stores each line in line before the null check, so the loop ends at end of
                // stream.
                while (reader.readLine().also { line = it } != null) {
                    if (line?.startsWith("Hardware") == true) {
                        // Takes the text after the first colon, so a line such as "Hardware\t:
                        // XYZ" yields "XYZ". A line with no colon makes get(1) throw, and the
                        // outer catch turns that into "Unknown".
                        return line?.split(":")?.get(1)?.trim() ?: "Unknown"
                    }
                }
            } finally {
                // This finally also runs on the early return above, so the reader is closed and
                // the process destroyed on every path.
                reader.close()
                process.destroy()
            }
            "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getScreenResolution(): String {
        val display = requireActivity().windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        // getRealMetrics reports the full physical display, so this value can differ from the
        // Screen Width and Screen Height rows, which read resources.displayMetrics.
        display.getRealMetrics(metrics)
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    private fun getRefreshRate(): Float {
        val display = requireActivity().windowManager.defaultDisplay
        return display.refreshRate
    }

    private fun getScreenSize(): String {
        val display = requireActivity().windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        
        // Pixels divided by dots per inch gives inches per axis. For example, 1080/400 = 2.7 and
        // 2400/400 = 6.0, so the diagonal is sqrt(7.29 + 36) ≈ 6.58, shown as 6.6".
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        val diagonalInches = sqrt(widthInches.toDouble().pow(2) + heightInches.toDouble().pow(2))
        
        // String.format uses the default locale, so the decimal separator follows the device's
        // language setting.
        return "${String.format("%.1f", diagonalInches)}\""
    }

    private fun getWifiMacAddress(): String {
        return try {
            val wifiManager = requireContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // A null address becomes "Unknown". Any exception from the service lookup or cast is
            // also caught and reported as "Unknown".
            wifiInfo.macAddress ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getBluetoothMacAddress(): String {
        return try {
            // getDefaultAdapter returns null on hardware without Bluetooth, which the elvis
            // operator turns into "Unknown".
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            bluetoothAdapter?.address ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getNetworkType(): String {
        return try {
            val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, this value is null, capabilities becomes null, every check
            // below is false, and the result is "Unknown".
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            when {
                // WiFi is tested first, so a network that reports several transports is labelled
                // WiFi.
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
                else -> "Unknown"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getNetworkSubtype(): String {
        return try {
            val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Maps the radio technology code to a generation label. Any code not listed here,
            // apart from the explicit UNKNOWN case, falls through to "3G".
            when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> "Unknown"
                else -> "3G"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getNetworkOperator(): String {
        return try {
            val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null operator name becomes "Unknown". A lookup failure, such as a missing
            // permission, is caught and gives the same text.
            telephonyManager.networkOperatorName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getNetworkCountry(): String {
        return try {
            val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.networkCountryIso ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun isNetworkRoaming(): String {
        return try {
            val telephonyManager = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Returns "Yes" or "No" when the query succeeds, and "Unknown" only if it throws.
            if (telephonyManager.isNetworkRoaming) "Yes" else "No"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun isEmulator(): String {
        // A single matching clause is enough for "Yes". The BRAND and DEVICE test is the only one
        // that needs two fields to match together.
        return if (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT
        ) "Yes" else "No"
    }

    private fun isRooted(): String {
        // A test-keys build tag gives "Yes". Otherwise the row shows the text "true" or "false"
        // from the file check below.
        return if (Build.TAGS != null && Build.TAGS.contains("test-keys")) "Yes"
        else try {
            // A failure to check the file is caught, and the row then shows "false".
            File("/system/app/Superuser.apk").exists().toString()
        } catch (e: Exception) {
            "false"
        }
    }

    private fun getEncryptionStatus(): String {
        val status = requireContext().getSystemService(DevicePolicyManager::class.java).storageEncryptionStatus
        // Any of the three active states counts as encrypted. Every other status, such as
        // inactive, activating or unsupported, is shown as "Not Encrypted".
        return if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
            status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ||
            status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
        ) "Encrypted" else "Not Encrypted"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference lets the old view hierarchy be collected while the fragment stays
        // alive, for example on the back stack.
        _binding = null
    }
}
