package com.sr.ghostnexus.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.row
import com.sr.ghostnexus.waitFor
import com.sr.ghostnexus.databinding.ItemVpnTunnelBinding
import com.sr.ghostnexus.view.VpnTrafficChartView
import com.sr.ghostnexus.vpn.WireGuardManager
import com.sr.ghostnexus.vpn.WireGuardStorage
import com.sr.ghostnexus.vpn.WireGuardStorageTest.Companion.SAMPLE_CONF
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** VpnFragment is instrumented so that its clock is Robolectric's and a shuffle interval can pass. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sr.ghostnexus.ui.VpnFragment"])
class VpnFragmentTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var main: EncryptedChatActivity
    /**
     * A getter, so each use reads the singleton afresh. The cast is to GoBackend because
     * lastConfigs is declared there, not on Backend.
     */
    private val backend get() = WireGuardManager.getInstance(app).backend as GoBackend

    @Before
    fun openVpnTab() {
        // Null means VPN permission is already granted, so GoBackend.setState does not throw
        // VPN_NOT_AUTHORIZED when a tunnel goes up.
        ShadowVpnService.setPrepareResult(null)
        // The manager is a process-wide singleton: tunnels left up by another test are brought down.
        backend.runningTunnelNames.forEach { WireGuardManager.getInstance(app).setState(it, Tunnel.State.DOWN, null) }
        main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_vpn
        // Runs what the tab selection queued on the main looper before any test looks up the VPN
        // views.
        idle()
    }

    /**
     * Runs only the tasks already due. Delayed ones need idleFor, as the shuffle test uses.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks [file] in the document picker that the import button opens. */
    private fun import(file: File) {
        main.findViewById<View>(R.id.importConfigButton).performClick()
        // This is null, and the test fails, if the click opened no picker.
        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answers the picker as a user would, with a file: uri to the prepared file.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun rows(): Map<String, ItemVpnTunnelBinding> {
        // Idles first so the list reflects the latest adapter changes.
        idle()
        val list = main.findViewById<RecyclerView>(R.id.tunnelRecycler)
        // Rows are keyed by their shown name, so a repeated name keeps only the last row.
        return (0 until list.adapter!!.itemCount).map { ItemVpnTunnelBinding.bind(list.row(it)) }
            .associateBy { it.tunnelName.text.toString() }
    }

    /**
     * office.conf is imported on its own. The zip adds home.conf, while notes.txt must not become
     * a tunnel, though it holds the same valid config.
     */
    private fun importTwo() {
        import(File(app.cacheDir, "office.conf").apply { writeText(SAMPLE_CONF) })
        val zip = File(app.cacheDir, "bundle.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("home.conf", "notes.txt")) {
                out.putNextEntry(ZipEntry(name))
                out.write(SAMPLE_CONF.toByteArray())
                out.closeEntry()
            }
        }
        import(zip)
        // The sets must match exactly: the import is awaited, and a tunnel named notes would fail
        // it.
        waitFor("both tunnels listed") { rows().keys == setOf("office", "home") }
    }

    /**
     * Assumes the step just taken opened an AlertDialog. Any other latest dialog fails the cast.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun importedTunnelsConnectWithTheBlockersDnsAndDisconnect() {
        importTwo()
        main.findViewById<SwitchMaterial>(R.id.blockerSwitch).isChecked = true
        rows().getValue("office").tunnelToggle.isChecked = true
        waitFor("the tunnel running") { backend.runningTunnelNames == setOf("office") }
        assertTrue(rows().getValue("office").tunnelToggle.isChecked)
        val dns = backend.lastConfigs.getValue("office").`interface`.dnsServers.map { it.hostAddress }
        // SAMPLE_CONF sets no DNS, so these two, in this order, come from the blocker switch.
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), dns)

        rows().getValue("office").tunnelToggle.isChecked = false
        waitFor("the tunnel stopped") { backend.runningTunnelNames.isEmpty() }
        assertFalse(rows().getValue("office").tunnelToggle.isChecked)
    }

    @Test
    fun customDnsOnWithAnEmptyFieldRefusesToConnectAndAFilledOneIsUsed() {
        importTwo()
        main.findViewById<SwitchMaterial>(R.id.blockerSwitch).isChecked = false
        // Turning the blocker off opens a dialog, which is confirmed here.
        confirmLatestDialog()
        main.findViewById<SwitchMaterial>(R.id.customDnsSwitch).isChecked = true
        rows().getValue("home").tunnelToggle.isChecked = true
        // Absence can't be waited for, so the refused attempt gets a fixed time to run before the
        // check.
        Thread.sleep(200)
        idle()
        assertTrue(backend.runningTunnelNames.isEmpty())

        main.findViewById<TextView>(R.id.customDnsInput).text = "1.1.1.1"
        // Off then on is always a real change, so the switch reports it again whatever state the
        // refused attempt left.
        rows().getValue("home").tunnelToggle.isChecked = false
        rows().getValue("home").tunnelToggle.isChecked = true
        waitFor("the tunnel running") { backend.runningTunnelNames == setOf("home") }
        assertEquals(listOf("1.1.1.1"), backend.lastConfigs.getValue("home").`interface`.dnsServers.map { it.hostAddress })
    }

    @Test
    fun longPressThenConfirmDeletesAndClearAllEmptiesTheList() {
        importTwo()
        rows().getValue("office").root.performLongClick()
        confirmLatestDialog()
        waitFor("the tunnel deleted") { rows().keys == setOf("home") }
        // Deletion must reach storage, not only the list.
        assertEquals(listOf("home"), WireGuardStorage(app).listTunnelNames())

        main.findViewById<View>(R.id.clearTunnelsButton).performClick()
        confirmLatestDialog()
        waitFor("the list emptied") { rows().isEmpty() }
        assertTrue(WireGuardStorage(app).listTunnelNames().isEmpty())
    }

    @Test
    fun shuffleSwitchesTheActiveTunnelAfterItsIntervalAndTheChartGetsSamples() {
        importTwo()
        Settings.Secure.putString(app.contentResolver, "always_on_vpn_app", app.packageName)
        Settings.Secure.putInt(app.contentResolver, "always_on_vpn_lockdown", 1)
        // commit() stores the value at once, before the shuffle starts. A 1-minute interval is
        // what the 61-second idle below passes.
        app.getSharedPreferences("vpn_security", Context.MODE_PRIVATE).edit().putInt("shuffle_interval_min", 1).commit()
        rows().getValue("office").tunnelShuffleButton.performClick()
        waitFor("office selected") { rows()["office"]?.tunnelShuffleButton?.isSelected == true }
        rows().getValue("home").tunnelShuffleButton.performClick()
        waitFor("home selected") { rows()["home"]?.tunnelShuffleButton?.isSelected == true }
        main.findViewById<SwitchMaterial>(R.id.shuffleToggle).isChecked = true
        rows().getValue("home").tunnelToggle.isChecked = true
        waitFor("home running") { backend.runningTunnelNames == setOf("home") }

        // The first shuffle tick only starts the clock; the next after a minute switches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // 61 s is just past the 1-minute interval, counted from the tick that started the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // office is the only other selected tunnel, so it is the one switched to.
        waitFor("the shuffled tunnel") { backend.runningTunnelNames == setOf("office") }
        assertEquals("office", WireGuardStorage(app).getActiveTunnel())

        val samples = main.findViewById<VpnTrafficChartView>(R.id.bandwidthChart).recentSamples
        assertTrue(samples.size > 2)
        // The first sample may be zero, but a later one must show the traffic that grows while a
        // tunnel is up.
        assertTrue(samples.drop(1).any { it > 0f })
        assertTrue(main.findViewById<TextView>(R.id.totalTrafficText).text.startsWith("Total In:"))
    }
}
