/*
 * Runs a foreground service that keeps an ongoing low-importance notification showing battery
 * current, rate and time estimates. onCreate registers the channel, goes foreground with a
 * placeholder, then builds a BatteryMonitor on the service's scope and collects its state flow.
 * Each snapshot is formatted into a title and subtitle, but the notification is reposted only when
 * shouldUpdateNotification sees enough change against the last* fields, which only the collector
 * writes. onDestroy disposes the monitor before cancelling the scope. Companion helpers start and
 * stop the service and keep an enabled flag in shared preferences.
 */
package com.sr.ghostnexus.battery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat

import com.sr.ghostnexus.R

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class BatteryStatusService : Service() {

    private var monitor: BatteryMonitor? = null
    /**
     * Owns the flow collector and is handed to BatteryMonitor, so cancelling it in onDestroy stops
     * both.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /**
     * Values from the last posted notification; while null, the matching delta counts as
     * Float.MAX_VALUE, so the first snapshot always posts.
     */
    private var lastNowMa: Float? = null
    private var lastRate: Float? = null
    private var lastTimeLeft: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        val initialNotification = buildNotification("Starting.", "")
        // From API 34 startForeground must name a service type; either branch must run soon after
        // startForegroundService or the system fails the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIF_ID,
                initialNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, initialNotification)
        }
        monitor = BatteryMonitor(applicationContext, scope)

        scope.launch {
            monitor?.state?.collectLatest { s ->
                val nowMa = s.currentInstantMa ?: s.currentAverageMa
                val rate  = s.ratePercentPerHour
                val timeLeft = formatTimeLeftOnBattery(s)
                val timeToFull = formatTimeToFull(s)

                // Only update if values changed meaningfully (>20 mA or >0.1 %/h) or time text changes
                if (!shouldUpdateNotification(nowMa, rate, timeLeft)) {
                    return@collectLatest
                }

                lastNowMa = nowMa
                lastRate = rate
                lastTimeLeft = timeLeft

                // Charging and Full show time to full, any other status shows time left on
                // battery.
                val msg = if (s.status == BatteryChargeStatus.Charging || s.status == BatteryChargeStatus.Full) {
                    "Now: ${formatCurrent(nowMa)} (Full in ${timeToFull ?: "--"})"
                } else {
                    "Now: ${formatCurrent(nowMa)} (${timeLeft ?: "--"} left)"
                }
                val averageLine = "Avg: ${formatCurrent(s.currentAverageMa)} | ${formatRate(rate)}"

                val notif = buildNotification(msg, averageLine)
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIF_ID, notif)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and its setup.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        monitor?.dispose()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(title: String, subtitle: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFFAEFF00.toInt())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Run on every onCreate; creating a channel whose id already exists does not add a second one.
     */
    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "Battery status", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
    }

    /**
     * Rounds the magnitude and adds a sign: -312.6 gives "-313 mA", 0 gives "+0 mA".
     */
    private fun formatCurrent(value: Float?): String {
        return if (value == null) "-- mA" else {
            val sign = if (value >= 0) "+" else "-"
            "$sign${abs(value).roundToInt()} mA"
        }
    }

    private fun formatRate(rate: Float?): String {
        return if (rate == null) "-- %/h" else {
            val sign = if (rate >= 0) "+" else "-"
            // Uses the default locale, so the decimal separator can be a comma.
            val r = String.format("%.1f", abs(rate))
            "$sign$r%/h"
        }
    }

    /**
     * Tries in order: blended hours when not charging, the mixed estimate, the system estimate
     * when not charging, then level divided by a negative rate.
     */
    private fun formatTimeLeftOnBattery(s: BatterySnapshot): String? {
        val isCharging = s.status == BatteryChargeStatus.Charging || s.status == BatteryChargeStatus.Full
        val blendedHours = if (isCharging) null else s.blendedTimeRemainingHours
        blendedHours?.let { hours -> formatHoursToHhMm(hours.toDouble())?.let { return it } }

        // Prefer the in-app mixed estimate
        s.timeRemainingMixedHours?.let { h -> formatHoursToHhMm(h.toDouble())?.let { return it } }

        // Fallback to system estimate if not charging
        if (!isCharging) {
            s.systemEstimateMs?.let { ms -> return formatDurationShort(ms) }
        }

        // Since we're on battery, only compute if rate < 0
        return formatTimeLeft(s.levelPercent, s.ratePercentPerHour?.takeIf { it < 0f })
    }

    private fun formatTimeToFull(s: BatterySnapshot): String? {
        if (s.status == BatteryChargeStatus.Full) return "Full"
        if (s.status != BatteryChargeStatus.Charging) return null

        s.systemEstimateMs?.let { ms ->
            val formatted = formatDurationShort(ms)
            if (formatted.isNotBlank()) return formatted
        }

        // Needs a positive rate: level 60 at 20 %/h leaves 40 %, 40 / 20 = 2 hours, "2h 0m".
        val rate = s.ratePercentPerHour?.takeIf { it > 0f } ?: return null
        val remainingPct = (100f - s.levelPercent).coerceAtLeast(0f)
        val hours = remainingPct / rate
        return formatHoursToHhMm(hours.toDouble())
    }

    /**
     * Hours to empty are level / |rate|: level 37 at -9.25 %/h gives 4.0 hours, "4h 0m"; null or
     * zero rate yields null.
     */
    private fun formatTimeLeft(level: Int, rate: Float?): String? {
        if (rate == null || rate == 0f) return null
        val hours = level / abs(rate)
        if (hours.isNaN() || hours.isInfinite()) return null
        val minutes = (60 * hours).roundToInt()
        val hh = minutes / 60
        val mm = minutes % 60
        return "${hh}h ${mm}m"
    }

    /**
     * Integer division drops partial minutes: 5,399,999 ms is 89 minutes, "1h 29m"; under an hour
     * shows only minutes, as "45m".
     */
    private fun formatDurationShort(ms: Long): String {
        if (ms <= 0L) return "0m"
        val totalMinutes = (ms / DateUtils.MINUTE_IN_MILLIS).toInt()
        val hh = totalMinutes / 60
        val mm = totalMinutes % 60
        return if (hh > 0) "${hh}h ${mm}m" else "${mm}m"
    }

    /**
     * Non-positive or non-finite hours give null so callers fall through to the next source;
     * 1.2575 hours rounds to 75 minutes, "1h 15m".
     */
    private fun formatHoursToHhMm(hours: Double): String? {
        if (hours.isNaN() || hours.isInfinite() || hours <= 0.0) return null
        val minutes = (hours * 60.0).roundToInt()
        val hh = minutes / 60
        val mm = minutes % 60
        return "${hh}h ${mm}m"
    }

    private fun shouldUpdateNotification(
        nowMa: Float?,
        rate: Float?,
        timeLeft: String?
    ): Boolean {
        // A null reading on either side forces an update; last 400 mA and now 415 mA is a delta of
        // 15, below the 20 mA threshold.
        val deltaNow = if (nowMa != null && lastNowMa != null) abs(nowMa - lastNowMa!!) else Float.MAX_VALUE
        val deltaRate = if (rate != null && lastRate != null) abs(rate - lastRate!!) else Float.MAX_VALUE
        // Any change in the time text triggers an update, even a one-minute step.
        val timeChanged = timeLeft != lastTimeLeft
        return deltaNow > 20f || deltaRate > 0.1f || timeChanged
    }

    companion object {
        private const val CHANNEL_ID = "battery_status_channel"
        private const val NOTIF_ID = 2027
        private const val PREFS_NAME = "battery_status_service"
        private const val KEY_ENABLED = "battery_status_enabled"

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onCreate does.
         */
        fun start(context: Context) {
            val intent = Intent(context, BatteryStatusService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, BatteryStatusService::class.java)
            context.stopService(intent)
        }

        /**
         * Reads true when never set; start and stop do not consult this flag.
         */
        fun isEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_ENABLED, true)
        }

        fun setEnabled(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        }
    }
}
