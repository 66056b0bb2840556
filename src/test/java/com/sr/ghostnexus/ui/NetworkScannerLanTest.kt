package com.sr.ghostnexus.ui

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.openTool
import com.sr.ghostnexus.row
import com.sr.ghostnexus.databinding.ItemNetworkDeviceBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs only inside the network namespaces of stubs/lan-netns.sh (pom.xml: executions lan-scan and
 * no-ipv4): gn-lan, whose one interface is 10.77.0.1/24 with a test host at 10.77.0.2, and
 * gn-nolan, which has loopback only.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkScannerLanTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openScannerAndScan(): EncryptedChatActivity {
        val main = openTool(1)
        main.findViewById<View>(R.id.scanButton).performClick()
        idle()
        return main
    }

    private fun ips(list: RecyclerView): List<String> =
        (0 until list.adapter!!.itemCount).map { ItemNetworkDeviceBinding.bind(list.row(it)).deviceIp.text.toString() }

    @Test
    fun aReachableTestHostIsListed() {
        val list = openScannerAndScan().findViewById<RecyclerView>(R.id.devicesRecyclerView)
        val deadline = System.currentTimeMillis() + 20_000
        while (list.adapter!!.itemCount < 2) {
            check(System.currentTimeMillis() < deadline) { "the test host was not found" }
            idle()
            Thread.sleep(50)
        }
        assertEquals(listOf("10.77.0.1", "10.77.0.2"), ips(list))
    }

    @Test
    fun withoutAnIpv4InterfaceItSaysSo() {
        val main = openScannerAndScan()
        assertEquals("Unable to determine local IP address", ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter!!.itemCount)
    }
}
