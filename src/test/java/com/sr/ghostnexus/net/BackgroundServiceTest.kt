package com.sr.ghostnexus.net

import android.app.Application
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.waitFor
import com.sr.ghostnexus.standin.BackendStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("gn_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    private fun openSettings(): EncryptedChatActivity {
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun switchOnStartsTheServiceWhichPostsItsNotification() {
        openSettings()
        val started = shadowOf(app).nextStartedService
        assertEquals(BackendForegroundService::class.java.name, started.component!!.className)

        val service = Robolectric.buildService(BackendForegroundService::class.java, started).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        service.onDestroy()
    }

    @Test
    fun fetchedConfigShowsItsMotdAndAPushedFrameReplacesIt() {
        BackendStandIn.configPayload = """{"motd":"Stand-in says hello"}"""
        val service = Robolectric.buildService(BackendForegroundService::class.java).create().get()
        waitFor("the fetched config") { prefs.getString("last_config", null)?.contains("hello") == true }

        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val banner = main.findViewById<TextView>(R.id.motdBanner)
        assertEquals("Stand-in says hello", banner.text.toString())

        waitFor("the socket") { BackendStandIn.push("""{"motd":"Pushed over the socket"}""") > 0 }
        waitFor("the pushed config") { banner.text.toString() == "Pushed over the socket" }
        service.onDestroy()
    }

    @Test
    fun aRejectedTokenIsRecoveredOnceThroughBootstrap() {
        BackendStandIn.configPayload = """{"motd":"after recovery"}"""
        val client = BackendClient(app)
        fun fetch(): String? {
            var result: String? = null
            val done = CountDownLatch(1)
            client.fetchConfig { result = it; done.countDown() }
            assertTrue(done.await(20, TimeUnit.SECONDS))
            return result
        }
        assertEquals("""{"motd":"after recovery"}""", fetch())
        assertEquals(1, BackendStandIn.bootstraps.get())

        BackendStandIn.revokeTokens()
        assertEquals("""{"motd":"after recovery"}""", fetch())
        assertEquals(2, BackendStandIn.bootstraps.get())
        // The first try with the revoked token got 401; the retry with the new one succeeded.
        assertEquals(3, BackendStandIn.requests.count { it == "GET backend.example/v1/config" })
    }

    @Test
    fun switchOffStopsTheServiceAndTheWatchdogDoesNotBringItBack() {
        val main = openSettings()
        shadowOf(app).clearStartedServices()
        main.findViewById<SwitchMaterial>(R.id.backgroundServiceSwitch).isChecked = false
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, prefs.getBoolean("bg_service_enabled", true))
        assertEquals(BackendForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        BackendWatchdog.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("backend_watchdog").get()
        assertTrue(work.all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
