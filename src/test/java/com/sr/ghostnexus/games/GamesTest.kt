package com.sr.ghostnexus.games

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.sky.SkyEmu.EnhancedNativeActivity
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.GameWebActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.SkyEmuHostActivity
import com.sr.ghostnexus.databinding.ItemRomBinding
import com.sr.ghostnexus.forgetFileProviderRoots
import com.sr.ghostnexus.row
import com.sr.ghostnexus.ui.GamesFragment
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

@RunWith(RobolectricTestRunner::class)
class GamesTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun freshFileProvider() = forgetFileProviderRoots()

    /** Shows the games screen in the app's fragment container (nothing in the app routes to it). */
    private fun openGames(): EncryptedChatActivity {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        // commitNow builds the fragment's views at once, so the buttons can be found right away.
        main.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, GamesFragment(), "games").commitNow()
        return main
    }

    private fun pick(main: EncryptedChatActivity, vararg uris: Uri) {
        main.findViewById<View>(R.id.importRomsButton).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult
        // The first uri starts the clip and the rest are added as items, as a picker with several
        // selected returns them.
        val clip = ClipData.newRawUri("roms", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
    }

    private fun romRows(main: EncryptedChatActivity): List<ItemRomBinding> {
        val list = main.findViewById<RecyclerView>(R.id.romRecycler)
        return (0 until list.adapter!!.itemCount).map { ItemRomBinding.bind(list.row(it)) }
    }

    /**
     * 2,048 bytes, which the row shows as 2.0 kB.
     */
    private fun romFile(name: String) = File(app.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }

    private fun rom(name: String) = Uri.fromFile(romFile(name))

    @Test
    fun importedRomsAreListedNewestFirstAndOtherFilesRefused() {
        val main = openGames()
        // notes.txt has no ROM extension, so it is refused.
        pick(main, rom("zelda.gba"), rom("notes.txt"))
        // A pause so the next import gets a later time and sorts first.
        Thread.sleep(20)
        // The system picker hands back a provider's content:// uri.
        pick(main, FileProvider.getUriForFile(app, "com.sr.ghostnexus.provider", romFile("tetris.gb")))

        assertEquals(listOf("tetris.gb", "zelda.gba"), romRows(main).map { it.romName.text.toString() })
        assertTrue(romRows(main).first().romMeta.text.startsWith("2.0 kB"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyRomsText).visibility)
    }

    @Test
    fun launchingARomStartsTheEmulatorWithTheProviderUriAndTheReadGrant() {
        val main = openGames()
        pick(main, rom("zelda.gba"))
        romRows(main).single().launchRomButton.performClick()
        val host = shadowOf(main).nextStartedActivity
        assertEquals(SkyEmuHostActivity::class.java.name, host.component!!.className)
        // The host receives a file path, which must name an existing file.
        val romPath = host.getStringExtra(SkyEmuHostActivity.EXTRA_ROM_PATH)!!
        assertTrue(romPath, File(romPath).isFile)

        val hostActivity = Robolectric.buildActivity(SkyEmuHostActivity::class.java, host).create().get()
        val emulator = shadowOf(hostActivity).nextStartedActivity
        assertEquals(EnhancedNativeActivity::class.java.name, emulator.component!!.className)
        // The ROM is shared through the provider's external_files root, under roms/.
        assertEquals("content://com.sr.ghostnexus.provider/external_files/roms/zelda.gba", emulator.data.toString())
        // The read grant lets the emulator open the content uri.
        assertTrue(emulator.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The host finishes once it has handed off to the emulator.
        assertTrue(hostActivity.isFinishing)
    }

    @Test
    fun withoutARomTheEmulatorStartsPlainly() {
        val main = openGames()
        main.findViewById<View>(R.id.launchSkyEmuButton).performClick()
        val hostActivity = Robolectric.buildActivity(SkyEmuHostActivity::class.java, shadowOf(main).nextStartedActivity).create().get()
        val emulator = shadowOf(hostActivity).nextStartedActivity
        assertEquals(EnhancedNativeActivity::class.java.name, emulator.component!!.className)
        assertNull(emulator.data)
    }

    @Test
    fun theWebArcadeLoadsItsPage() {
        val main = openGames()
        main.findViewById<View>(R.id.openGamButton).performClick()
        // setup() loads the page during creation, before the test looks.
        val arcade = Robolectric.buildActivity(GameWebActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        assertEquals("https://gam.onl/#main---3", shadowOf(arcade.get().findViewById<WebView>(R.id.gameWebView)).lastLoadedUrl)
        // Recreated before any page was committed, so there is no history to restore.
        arcade.recreate()
        assertEquals("https://gam.onl/#main---3", shadowOf(arcade.get().findViewById<WebView>(R.id.gameWebView)).lastLoadedUrl)
    }
}
