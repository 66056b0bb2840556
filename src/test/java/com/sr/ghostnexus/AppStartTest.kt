package com.sr.ghostnexus

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sr.ghostnexus.ui.HomeFragment
import com.sr.ghostnexus.ui.PrivacyFragment
import com.sr.ghostnexus.ui.SettingsFragment
import com.sr.ghostnexus.ui.ToolsFragment
import com.sr.ghostnexus.ui.VpnFragment
import com.sr.ghostnexus.ui.WalletFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Exactly one fragment must be added and not hidden; single() fails the test when there are
     * none or several.
     */
    private fun shown(activity: EncryptedChatActivity): Fragment =
        activity.supportFragmentManager.fragments.single { it.isAdded && !it.isHidden }

    @Test
    fun startReachesMainWindowWithHomeShown() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Two seconds of looper time covers the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(EncryptedChatActivity::class.java.name, next.component!!.className)
        // The splash finishes itself, so back from the main window cannot return to it.
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java, next).setup().get()
        idle()
        assertTrue(shown(main) is HomeFragment)
    }

    @Test
    fun bottomItemsShowTheirTabsAndBackWalksTheHistoryToHome() {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        val tabs = listOf(
            R.id.nav_tools to ToolsFragment::class.java,
            R.id.nav_vpn to VpnFragment::class.java,
            R.id.nav_wallet to WalletFragment::class.java,
            R.id.nav_settings to SettingsFragment::class.java,
        )
        // Each tab is pushed onto the history in this order.
        for ((item, type) in tabs) {
            nav.selectedItemId = item
            idle()
            assertTrue(type.isInstance(shown(main)))
        }
        // Back walks the history in reverse. The last tab is already shown, so it is dropped; each
        // back then reveals the tab before, and the bottom item follows it.
        for ((item, type) in tabs.reversed().drop(1)) {
            main.onBackPressed()
            idle()
            assertTrue(type.isInstance(shown(main)))
            assertEquals(item, nav.selectedItemId)
        }
        // Back from the first pushed tab lands on home, where the window started.
        main.onBackPressed()
        idle()
        assertTrue(shown(main) is HomeFragment)
        assertEquals(R.id.nav_home, nav.selectedItemId)
    }

    @Test
    fun navExtraInANewIntentShowsItsTabAsTheStartDoes() {
        val controller = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup()
        // newIntent delivers the extra to the running window, which must route it as it routes a
        // launch intent.
        controller.newIntent(Intent().putExtra("nav", "vpn"))
        idle()
        assertTrue(shown(controller.get()) is VpnFragment)
        controller.newIntent(Intent().putExtra("nav", "privacy"))
        idle()
        assertTrue(shown(controller.get()) is PrivacyFragment)
        // Back from another tab returns to privacy, which has no bottom item.
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_tools
        idle()
        controller.get().onBackPressed()
        idle()
        assertTrue(shown(controller.get()) is PrivacyFragment)
    }

    @Test
    fun afterTheWindowIsRecreatedTheNextTabReplacesTheOneThatWasShown() {
        val controller = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_vpn
        idle()
        // Recreation restores the shown fragment from saved state. The next tab must replace that
        // restored one, not sit beside it, or shown() would find two.
        controller.recreate()
        idle()
        assertTrue(shown(controller.get()) is VpnFragment)
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_tools
        idle()
        assertTrue(shown(controller.get()) is ToolsFragment)
    }

    @Test
    fun onTheWalletTabBackFirstGoesBackInTheWebHistory() {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_wallet
        idle()
        val webView = shown(main).requireView().findViewById<WebView>(R.id.webView)
        // Robolectric's WebView keeps no history, so it is told it can go back.
        shadowOf(webView).setCanGoBack(true)

        main.onBackPressed()
        idle()
        // Back was spent on the web page, and the wallet tab stays shown.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(shown(main) is WalletFragment)
    }
}
