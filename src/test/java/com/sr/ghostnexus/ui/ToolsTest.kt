package com.sr.ghostnexus.ui

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.slider.Slider
import java.net.InetAddress
import java.net.ServerSocket
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.openTool
import com.sr.ghostnexus.row
import com.sr.ghostnexus.waitFor
import com.sr.ghostnexus.view.WifiSpectrumView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.clickRow(position: Int) {
        row(position).performClick()
        idle()
    }

    private fun scan(ssid: String, bssid: String, frequency: Int, level: Int) = ScanResult().apply {
        @Suppress("DEPRECATION")
        SSID = ssid
        BSSID = bssid
        this.frequency = frequency
        this.level = level
        capabilities = "[WPA2-PSK-CCMP][ESS]"
    }

    @Test
    fun scanResultsGroupBySsidAndTheBandToggleFiltersTheSpectrum() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val wifi = app.getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setBSSID("aa:aa:aa:aa:aa:02")
            shadowOf(it).setNetworkId(1)
        })
        shadowOf(wifi).setScanResults(listOf(
            scan("HomeNet", "aa:aa:aa:aa:aa:01", 2437, -55),
            scan("HomeNet", "aa:aa:aa:aa:aa:02", 5180, -60),
            scan("Cafe", "bb:bb:bb:bb:bb:01", 2412, -75),
        ))
        val main = openTool(5)
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        idle()

        // HomeNet holds the connected access point, so it comes expanded with its two rows; Cafe
        // stays folded.
        val list = main.findViewById<RecyclerView>(R.id.wifiListRecycler)
        assertEquals(4, list.adapter!!.itemCount)

        val spectrum = main.findViewById<WifiSpectrumView>(R.id.spectrumView)
        assertEquals(listOf(5180), spectrum.visibleNetworks.map { it.frequency })
        main.findViewById<View>(R.id.band24).performClick()
        assertEquals(setOf(2437, 2412), spectrum.visibleNetworks.map { it.frequency }.toSet())

        list.clickRow(2)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Channel: 36"))
    }

    @Test
    fun eachWebToolLoadsItsPageAndBackReturnsToTheList() {
        for ((position, webViewId, url) in listOf(
            Triple(2, R.id.ghostSecretWebView, GhostSecretFragment.GHOST_SECRET_URL),
            Triple(6, R.id.blockchainStatsWebView, GhostBlockchainStatsFragment.BLOCKCHAIN_STATS_URL),
        )) {
            val main = openTool(position)
            assertEquals(url, shadowOf(main.findViewById<WebView>(webViewId)).lastLoadedUrl)
            val tools = main.supportFragmentManager.findFragmentByTag("tools")!!
            assertTrue(tools.isHidden)

            main.findViewById<View>(R.id.backButton).performClick()
            idle()
            assertFalse(tools.isHidden)
        }
    }

    @Test
    fun passwordGeneratorHonoursLengthAndClassesAndNeedsOneClass() {
        val main = openTool(0)
        val password = main.findViewById<TextView>(R.id.generatedPassword)
        main.findViewById<Slider>(R.id.lengthSlider).value = 40f
        val boxes = mapOf(
            R.id.includeUppercase to Regex("[A-Z]+"),
            R.id.includeLowercase to Regex("[a-z]+"),
            R.id.includeNumbers to Regex("[0-9]+"),
            R.id.includeSymbols to Regex("[^A-Za-z0-9]+"),
        )
        for ((only, pattern) in boxes) {
            boxes.keys.forEach { main.findViewById<CheckBox>(it).isChecked = it == only }
            assertEquals(40, password.text.length)
            assertTrue(password.text.toString(), pattern.matches(password.text))
        }
        boxes.keys.forEach { main.findViewById<CheckBox>(it).isChecked = true }
        repeat(20) {
            main.findViewById<View>(R.id.generateButton).performClick()
            assertFalse(password.text.toString(), password.text.any { it in "IlOo01" })
        }

        boxes.keys.forEach { main.findViewById<CheckBox>(it).isChecked = false }
        assertEquals("Select at least one character type", password.text.toString())
        assertFalse(main.findViewById<View>(R.id.copyButton).isEnabled)
    }

    /** Types [host] and [ports] into the port scanner and taps the custom scan; waits while it runs. */
    private fun scanPorts(main: EncryptedChatActivity, host: String, ports: String): TextView {
        main.findViewById<EditText>(R.id.targetInput).setText(host)
        main.findViewById<EditText>(R.id.customPortsInput).setText(ports)
        main.findViewById<View>(R.id.scanCustomButton).performClick()
        val status = main.findViewById<TextView>(R.id.scanStatus)
        waitFor("the scan") { !status.text.startsWith("Scanning") }
        return status
    }

    @Test
    fun portScannerTellsAnOpenPortFromAClosedOneAndAnUnknownHost() {
        val loopback = InetAddress.getByName("127.0.0.1")
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        ServerSocket(0, 1, loopback).use { listening ->
            val main = openTool(3)
            assertTrue(scanPorts(main, "127.0.0.1", "${listening.localPort}, $closedPort").text.startsWith("Done"))
            val results = main.findViewById<RecyclerView>(R.id.resultsRecyclerView)
            val rows = (0..1).map { results.row(it) }.associate {
                it.findViewById<TextView>(R.id.portNumber).text.toString().toInt() to
                    it.findViewById<TextView>(R.id.portStatus).text.toString()
            }
            assertEquals(mapOf(listening.localPort to "OPEN", closedPort to "CLOSED"), rows)

            assertEquals("Unknown host: no-such-host.invalid", scanPorts(main, "no-such-host.invalid", "80").text.toString())
            assertEquals(0, results.adapter!!.itemCount)
        }
    }

    @Test
    fun aBadCustomPortEntryShowsTheErrorAndClearsTheLastResults() {
        val main = openTool(3)
        val closedPort = ServerSocket(0).use { it.localPort }
        scanPorts(main, "127.0.0.1", "$closedPort")
        val results = main.findViewById<RecyclerView>(R.id.resultsRecyclerView)
        assertEquals(1, results.adapter!!.itemCount)

        scanPorts(main, "127.0.0.1", "90-80")
        assertTrue(main.findViewById<EditText>(R.id.customPortsInput).error != null)
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test
    fun deviceInfoShowsItsSectionsAndNetworkOnlyWithPhonePermissions() {
        fun sections(): List<String> {
            val list = openTool(4).findViewById<RecyclerView>(R.id.deviceInfoRecyclerView)
            assertTrue(list.row(0).findViewById<android.widget.LinearLayout>(R.id.infoContainer).childCount > 0)
            return (0 until list.adapter!!.itemCount).map {
                list.row(it).findViewById<TextView>(R.id.sectionTitle).text.toString()
            }
        }
        assertEquals(listOf("Device", "System", "Hardware", "Display", "Security"), sections())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        assertEquals(listOf("Device", "System", "Hardware", "Display", "Network", "Security"), sections())
    }

    @Test
    fun deviceInfoReadsTheDevicesMemoryNetworkGenerationAndEncryption() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4096L * 1024 * 1024
            availMem = 1024L * 1024 * 1024
        })
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        val list = openTool(4).findViewById<RecyclerView>(R.id.deviceInfoRecyclerView)
        val lines = (0 until list.adapter!!.itemCount).flatMap { section ->
            val container = list.row(section).findViewById<android.widget.LinearLayout>(R.id.infoContainer)
            (0 until container.childCount).map { row ->
                container.getChildAt(row).let { "${it.findViewById<TextView>(R.id.infoLabel).text}: ${it.findViewById<TextView>(R.id.infoValue).text}" }
            }
        }
        assertTrue(lines.toString(), lines.containsAll(listOf("RAM: 4096 MB", "Available RAM: 1024 MB",
            "Network Subtype: 2G", "Encryption: Not Encrypted")))
    }
}
