package com.sr.ghostnexus.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.view.WifiSpectrumView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class ToolsWifiAndWebTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.clickRow(position: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Opens the tools tab and taps the tool at [position] of its list. */
    private fun openTool(position: Int): EncryptedChatActivity {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_tools
        idle()
        main.findViewById<RecyclerView>(R.id.toolsRecyclerView).clickRow(position)
        return main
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
}
