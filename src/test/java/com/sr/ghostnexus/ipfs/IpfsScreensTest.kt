package com.sr.ghostnexus.ipfs

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.waitFor
import com.sr.ghostnexus.standin.BackendStandIn
import com.sr.ghostnexus.standin.IpfsNodeStandIn
import com.sr.ghostnexus.ui.IpfsFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The IPFS screens shown in the app's fragment container (nothing in the app routes to them),
 * against the IPFS node stand-in and the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class IpfsScreensTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var main: EncryptedChatActivity

    @Before
    fun openIpfs() {
        BackendStandIn.start()
        BackendStandIn.reset()
        IpfsNodeStandIn.start()
        main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, IpfsFragment(), "ipfs").commitNow()
        text(R.id.ipfsApiEndpointInput).text = IpfsNodeStandIn.API
        main.findViewById<CompoundButton>(R.id.ipfsEnabledSwitch).isChecked = true
        waitForStatus("online")
    }

    private fun text(id: Int) = main.findViewById<TextView>(id)

    private fun waitForStatus(word: String) = waitFor("status \"$word\"") { text(R.id.ipfsStatusText).text.contains(word) }

    private fun add(content: String, private: Boolean) {
        text(R.id.addPlaintextInput).text = content
        main.findViewById<CompoundButton>(if (private) R.id.privateUploadSwitch else R.id.shareToLibrarySwitch).isChecked = true
        text(R.id.shareTitleInput).text = "Notes"
        main.findViewById<View>(R.id.addToIpfsButton).performClick()
        waitForStatus("complete")
    }

    /** Empties the app's own block store, so a read has to come from the node. */
    private fun forgetLocalBlocks() {
        File(app.noBackupFilesDir, "ipfs_lite_repo/blocks").listFiles()?.forEach { it.delete() }
    }

    @Test
    fun aSharedAddIsRetrievedWithTheNodesCidAndListedInTheLibrary() {
        add("hello through ipfs", private = false)
        val cid = text(R.id.retrieveCidInput).text.toString()
        assertTrue(cid, cid.startsWith("bafkrei"))
        assertTrue(IpfsNodeStandIn.blocks.containsKey(cid))

        forgetLocalBlocks()
        main.findViewById<View>(R.id.retrieveFromIpfsButton).performClick()
        waitForStatus("retrieval complete")
        assertEquals("Output:\nhello through ipfs", text(R.id.retrieveResultText).text.toString())

        main.findViewById<View>(R.id.openIpfsLibraryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val items = main.findViewById<LinearLayout>(R.id.libraryItemsContainer)
        waitFor("the library entry") { items.childCount > 0 }
        assertEquals(cid, BackendStandIn.library.single().getString("cid"))
    }

    @Test
    fun workReplacedOrLeftMidwayLeavesTheScreensToWhatCameAfter() {
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crashes += error }
        add("hello through ipfs", private = false)
        val cid = text(R.id.retrieveCidInput).text.toString()
        val ipfs = main.supportFragmentManager.findFragmentByTag("ipfs")!!
        main.findViewById<View>(R.id.openIpfsLibraryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val items = main.findViewById<LinearLayout>(R.id.libraryItemsContainer)
        waitFor("the library entry") { items.getChildAt(0) is LinearLayout }

        // Opening the entry while a slow refresh runs replaces the refresh, which then changes nothing.
        BackendStandIn.answerDelayMs = 1_000
        main.findViewById<View>(R.id.refreshLibraryButton).performClick()
        items.getChildAt(0).performClick()
        waitFor("the entry to open") { text(R.id.libraryStatusText).text.startsWith("Status: opened") }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(R.id.libraryStatusText).text.toString(), items.getChildAt(0) is LinearLayout)
        assertTrue(ShadowToast.shownToastCount() == 0 || !ShadowToast.getTextOfLatestToast().startsWith("Library error"))

        // The IPFS screen is closed while a retrieval from the gateway runs.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        forgetLocalBlocks()
        BackendStandIn.gatewayBlocks[cid] = IpfsNodeStandIn.blocks.remove(cid)!!
        main.findViewById<View>(R.id.retrieveFromIpfsButton).performClick()
        main.supportFragmentManager.beginTransaction().remove(ipfs).commitNow()
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aBlockTheNodeLacksComesFromTheDefaultGateway() {
        add("from the network", private = false)
        val cid = text(R.id.retrieveCidInput).text.toString()
        BackendStandIn.gatewayBlocks[cid] = IpfsNodeStandIn.blocks.remove(cid)!!

        forgetLocalBlocks()
        main.findViewById<View>(R.id.retrieveFromIpfsButton).performClick()
        waitForStatus("retrieval complete")
        assertEquals("Output:\nfrom the network", text(R.id.retrieveResultText).text.toString())
        assertTrue(BackendStandIn.requests.contains("GET ipfs.nodehost.example/ipfs/$cid"))
    }

    @Test
    fun aPrivateLinkOpensAndDecryptsAndAWrongKeyFails() {
        add("only for the link holder", private = true)
        val cid = text(R.id.retrieveCidInput).text.toString()
        val link = text(R.id.addResultCidText).text.toString().substringAfter("Private link: ")
        assertEquals(cid, IpfsPrivateShareCodec.parseFromInput(link).cid)

        forgetLocalBlocks()
        text(R.id.privateLinkInput).text = link
        main.findViewById<View>(R.id.openPrivateLinkButton).performClick()
        waitForStatus("private link opened")
        assertEquals("Output:\nonly for the link holder", text(R.id.retrieveResultText).text.toString())

        val wrong = IpfsPrivateShareCodec.buildLink(IpfsPrivateSharePayload(cid, IpfsPrivateShareCodec.generatePerUploadKey()))
        text(R.id.privateLinkInput).text = wrong
        main.findViewById<View>(R.id.openPrivateLinkButton).performClick()
        waitForStatus("error")
        assertEquals("Status: error - Shared secret does not match this CID payload.", text(R.id.ipfsStatusText).text.toString())
    }
}
