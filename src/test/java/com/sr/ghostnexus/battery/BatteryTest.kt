package com.sr.ghostnexus.battery

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sr.ghostnexus.EncryptedChatActivity
import com.sr.ghostnexus.R
import com.sr.ghostnexus.ui.BatteryFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Values set on this shadow are what monitors read as charge counter and current.
     */
    private val batteryManager = shadowOf(app.getSystemService(BatteryManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun initWorkManager() {
        // SynchronousExecutor runs work on the thread that hands it over, so a worker's run needs
        // no executor of its own.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    private fun battery(level: Int, status: Int, plugged: Int, chargeUah: Long? = null, currentUa: Long? = null): Intent {
        // Only given values are set; omitted ones keep what an earlier call left on the shadow.
        chargeUah?.let { batteryManager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, it) }
        currentUa?.let { batteryManager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, it) }
        // Scale 100 makes the level a plain percent. Temperature is in tenths of a degree: 315
        // shows as 31.5 °C.
        return Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
    }

    /** A monitor that starts from [sticky] as the system's last battery broadcast. */
    private fun <T> withMonitor(sticky: Intent, block: (BatteryMonitor) -> T): T {
        // Sent before the monitor exists, so registering for battery changes returns this one at
        // once.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(sticky)
        val scope = CoroutineScope(SupervisorJob())
        val monitor = BatteryMonitor(app, scope)
        try {
            return block(monitor)
        } finally {
            monitor.dispose()
            scope.cancel()
        }
    }

    /** Runs the periodic sampling once, with [sticky] as the system's last battery broadcast. */
    private fun runSamplingWorker(sticky: Intent) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(sticky)
        BatterySampleWorker.ensureScheduled(app)
        val workManager = WorkManager.getInstance(app)
        // The first period is due at once; the periodic work is enqueued again once that run has ended.
        val periodic = workManager.getWorkInfosForUniqueWork("battery_periodic_sampling").get().single()
        val deadline = System.currentTimeMillis() + 20_000
        // Back to ENQUEUED means the first run has ended and the next period waits.
        while (workManager.getWorkInfoById(periodic.id).get()!!.state != WorkInfo.State.ENQUEUED) {
            check(System.currentTimeMillis() < deadline) { "the worker did not finish" }
            Thread.sleep(100)
        }
    }

    @Test
    fun theWorkersSampleAndABatteryBroadcastShowOnTheBatteryScreenOpenedFromHome() {
        // 64 %, discharging, 2,000,000 µAh left, drawing 480,000 µA.
        runSamplingWorker(battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 2_000_000, -480_000))
        // The screen's own monitor starts at 70 %, so a 64 % sample can only be the worker's. With no
        // current to read, its sampler appends nothing, and the worker's sample stays among the newest.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, chargeUah = 0, currentUa = 0))
        val main = Robolectric.buildActivity(EncryptedChatActivity::class.java).setup().get()
        main.findViewById<LinearLayout>(R.id.actionBattery).performClick()
        idle()
        val fragment = main.supportFragmentManager.findFragmentByTag("battery_overlay") as BatteryFragment
        // 72 % replaces the 70 % the screen's monitor started from.
        send(battery(72, BatteryManager.BATTERY_STATUS_DISCHARGING, 0))

        // The fragment's first child hosts the Compose content; texts are read from its merged
        // semantics tree.
        val root = (fragment.requireView() as ViewGroup).getChildAt(0) as ViewRootForTest
        val texts = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), "Battery 72%" in texts)
        assertTrue(texts.toString(), "Discharging · On battery" in texts)
        assertTrue(texts.toString(), "Temperature 31.5 °C · Voltage 4012 mV" in texts)
        assertTrue(texts.toString(), "Technology: Li-ion" in texts)
        // A history row: time, the worker's 64 %, and a negative current in mA.
        assertTrue(texts.toString(), texts.any { Regex("\\d\\d:\\d\\d:\\d\\d · 64 % · -\\d+ mA").matches(it) })
    }

    @Test
    fun aWorkerStoppedDuringItsWindowReleasesItsMonitor() {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING, 0))
        // Counts live battery receivers; the worker's monitor registers one while it samples.
        fun batteryReceivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) }
        BatterySampleWorker.ensureScheduled(app)
        val deadline = System.currentTimeMillis() + 5_000
        while (batteryReceivers() == 0) {
            check(System.currentTimeMillis() < deadline) { "the worker did not start" }
            Thread.sleep(20)
        }
        // Stopped well inside its six-second window, and given half of it to let go.
        WorkManager.getInstance(app).cancelUniqueWork("battery_periodic_sampling")
        val released = System.currentTimeMillis() + 3_000
        // Waits up to 3 s, then checks; a receiver still registered fails the test.
        while (batteryReceivers() > 0 && System.currentTimeMillis() < released) Thread.sleep(20)
        assertEquals(0, batteryReceivers())
    }

    @Test
    fun theRateIsPositiveWhileChargingAndNegativeWhileDischarging() {
        val charging = battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
            chargeUah = 2_000_000, currentUa = 900_000)
        // The rate's sign follows the current: +900 mA while charging, -600 mA while discharging.
        withMonitor(charging) { assertTrue(it.state.value.ratePercentPerHour!! > 0f) }

        val discharging = battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0,
            chargeUah = 2_000_000, currentUa = -600_000)
        withMonitor(discharging) { assertTrue(it.state.value.ratePercentPerHour!! < 0f) }
    }

    @Test
    fun aLongEnoughChargeSessionGivesACapacityEstimateAndAShortOneNone() {
        // A session starts with a charging broadcast and ends when a discharging one arrives.
        withMonitor(battery(40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 1_600_000, 1_000_000)) {
            // 40 % to 50 %, 400 mAh: too short a session.
            send(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 2_000_000, 1_000_000))
            send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 2_000_000, -500_000))
            // A session too short adds no entry.
            assertTrue(it.state.value.healthHistory.isEmpty())

            // 50 % to 70 %, 800 mAh: a capacity of 4,000 mAh.
            send(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 2_000_000, 1_000_000))
            send(battery(70, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, 2_800_000, 1_000_000))
            send(battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 2_800_000, -500_000))
            // 800 mAh over 20 % gives 800 / 0.2 = 4,000 mAh.
            assertEquals(listOf(4000), it.state.value.healthHistory.map { entry -> entry.capacityMah })
        }
    }

    @Test
    fun theStatusServicePostsItsNotificationWithTheCurrentFigures() {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(battery(55, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 2_000_000, -750_000))
        // create() alone runs the service's onCreate, with no start command.
        val service = Robolectric.buildService(BatteryStatusService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        var title = ""
        // Earlier notifications may lack figures; poll until the title starts with "Now: ".
        while (!title.startsWith("Now: ")) {
            check(System.currentTimeMillis() < deadline) { "no figures in the notification: $title" }
            idle()
            Thread.sleep(50)
            title = notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.title")?.toString().orEmpty()
        }
        // -750,000 µA shows as -750 mA.
        assertTrue(title, title.contains("-750"))
        service.onDestroy()
    }
}
