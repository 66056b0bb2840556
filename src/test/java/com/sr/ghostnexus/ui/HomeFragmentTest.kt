package com.sr.ghostnexus.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.forgetFileProviderRoots
import com.sr.ghostnexus.waitFor
import com.sr.ghostnexus.standin.BackendStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        forgetFileProviderRoots()
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    private fun startHome() = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()

    private fun serveRelease(versionCode: Int) {
        File(BackendStandIn.updatesDir, "GhostNexus.json").writeText(
            """{"version_code": $versionCode, "version_name": "9.9", "apk_url": "https://updates.example/GhostNexus.apk"}"""
        )
        File(BackendStandIn.updatesDir, "GhostNexus.apk").writeBytes(ByteArray(4096) { it.toByte() })
    }

    @Test
    fun chainStatisticsShowSupplyStakedShareAndBlocks() {
        BackendStandIn.chainStats = """{"moneysupply": 1000000, "totalstaked": 250000, "blocks": 4321, "masternodes": 12}"""
        val main = startHome()
        val staked = main.findViewById<TextView>(R.id.chainStaked)
        waitFor("the chain statistics") { staked.text.isNotEmpty() }

        assertEquals("Supply: 1,000,000 GHOST", main.findViewById<TextView>(R.id.chainSupply).text.toString())
        assertEquals("Staked: 250,000 GHOST (25.0%)", staked.text.toString())
        assertEquals("Blocks: 4321", main.findViewById<TextView>(R.id.chainBlocks).text.toString())
    }

    @Test
    fun statisticsArrivingAfterTheWindowIsClosedAreDropped() {
        BackendStandIn.chainStats = """{"moneysupply": 1000000, "totalstaked": 250000, "blocks": 4321}"""
        BackendStandIn.answerDelayMs = 2_000
        val controller = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup()
        // The main looper is left alone, so the answer's view update waits in its queue.
        while (!BackendStandIn.requests.contains("GET backend.example/v1/chain/stats")) Thread.sleep(20)
        Thread.sleep(3_000)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBodyThatIsNotAJsonObjectShowsNothing() {
        BackendStandIn.chainStats = "[1, 2, 3]"
        val main = startHome()
        waitFor("the chain request") { BackendStandIn.requests.contains("GET backend.example/v1/chain/stats") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", main.findViewById<TextView>(R.id.chainSupply).text.toString())
    }

    @Test
    fun aNewerVersionIsOfferedAndAcceptingDownloadsItForTheInstaller() {
        serveRelease(136)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val main = startHome()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The system download manager does nothing here; its completion makes the app fetch the
        // file itself.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        waitFor("the download request") { downloads.requestCount == 1 }
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        var installer: Intent? = null
        waitFor("the installer") {
            installer = shadowOf(main).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_VIEW }
            installer != null
        }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        val apk = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "GhostNexus-update.apk")
        assertEquals(4096L, apk.length())
        assertTrue(BackendStandIn.requests.contains("GET updates.example/GhostNexus.apk"))
    }

    @Test
    fun theSameVersionOffersNothing() {
        serveRelease(135)
        startHome()
        waitFor("the update check") { BackendStandIn.requests.contains("GET updates.example/GhostNexus.json") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun storedMotdShowsAndLongPressOnTheTitleTogglesTheBackground() {
        app.getSharedPreferences("gn_prefs", Context.MODE_PRIVATE).edit()
            .putString("last_config", """{"motd":"Maintenance at noon"}""").commit()
        val main = startHome()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Maintenance at noon", main.findViewById<TextView>(R.id.motdBanner).text.toString())

        val background = main.findViewById<View>(R.id.backgroundView)
        assertEquals(View.VISIBLE, background.visibility)
        main.findViewById<View>(R.id.homeTitle).performLongClick()
        assertEquals(View.GONE, background.visibility)
        main.findViewById<View>(R.id.homeTitle).performLongClick()
        assertEquals(View.VISIBLE, background.visibility)
    }
}
