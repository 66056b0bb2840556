package com.sr.ghostnexus.ui

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyFragmentTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Opens the privacy checks from Home's button, as a person would. */
    private fun openFromHome(): EncryptedChatActivity {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<LinearLayout>(R.id.actionSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("privacy_overlay") is PrivacyFragment)
        return main
    }

    private fun score(main: EncryptedChatActivity): Int =
        Regex("(\\d+)/100").find(main.findViewById<TextView>(R.id.privacyScoreLine).text)!!.groupValues[1].toInt()

    private fun setDevice(debugOn: Boolean, secure: Boolean) {
        val flag = if (debugOn) 1 else 0
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, flag)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, flag)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
    }

    @Test
    fun debugVectorsAndNoLockScreenScoreLowerThanAHardenedDevice() {
        setDevice(debugOn = false, secure = true)
        val hardened = score(openFromHome())
        setDevice(debugOn = true, secure = false)
        val exposed = score(openFromHome())
        assertTrue("hardened $hardened vs exposed $exposed", exposed < hardened)
    }

    @Test
    fun anEnabledAccessibilityServiceIsListed() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.example.reader/com.example.reader.ReaderService")
        val list = openFromHome().findViewById<LinearLayout>(R.id.accessibilityListContainer)
        assertEquals(1, list.childCount)
        assertTrue((list.getChildAt(0) as TextView).text.contains("com.example.reader"))
    }

    @Test
    fun aSettingsButtonOpensItsSettingsScreen() {
        val main = openFromHome()
        main.findViewById<TextView>(R.id.openDeveloperSettingsButton).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
