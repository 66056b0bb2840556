/*
 * Tracks the device battery and publishes a BatterySnapshot through a StateFlow. Battery-changed
 * broadcasts drive updateFromIntent, the full refresh of level, status, sessions and capacity. A
 * coroutine sampler on the IO dispatcher calls updateInstantProperties every 1, 2 or 8 seconds,
 * reusing the last broadcast's status. Both paths read currents from BatteryManager or sysfs,
 * correct their sign against status, blend and smooth them, and feed a bounded history and sample
 * buffer used for rates and time estimates. Finished charge sessions produce capacity estimates
 * kept as health entries. History, health entries and on-battery session state persist across
 * restarts.
 */
package com.sr.ghostnexus.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.io.File
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cap on points kept in history and written to battery_history.json; the oldest points are dropped
 * first.
 */
private const val MAX_HISTORY_POINTS = 240

/**
 * Cap on the in-memory BatterySample buffer that feeds the discharge rate, per-screen-state rates
 * and the screen-on ratio; this buffer is not written to disk.
 */
private const val MAX_SAMPLE_BUFFER = 300

/**
 * decayLastCurrent treats a last known current older than 45 seconds as unknown and returns null
 * instead of decaying it.
 */
private const val STALE_CURRENT_MS = 45000L

/**
 * When charging current is integrated into charged mAh, any gap between samples longer than two
 * minutes is skipped, so a stalled sampler cannot add one long rectangle.
 */
private const val MAX_CHARGE_SESSION_GAP_MS = 2 * 60 * 1000L

/**
 * clampCurrent limits every current value to plus or minus this many mA.
 */
private const val MAX_CURRENT_ABS_MA = 8000f

private const val MAX_CURRENT_MA_ASSUMPTION = 8000f

/**
 * A finished charge session must add at least this many percentage points, and at least
 * MIN_HEALTH_SESSION_MAH, before it yields a capacity estimate.
 */
private const val MIN_HEALTH_SESSION_PCT = 15

private const val MIN_HEALTH_SESSION_MAH = 150

/**
 * Capacity estimates from charge sessions are clamped into the range 500 to 30000 mAh before they
 * are recorded.
 */
private const val MIN_HEALTH_CAPACITY_MAH = 500

private const val MAX_HEALTH_CAPACITY_MAH = 30000

/**
 * SharedPreferences file holding the design capacity and the on-battery session start and usage
 * values.
 */
private const val PREFS_NAME = "battery_monitor"

private const val PREF_KEY_SESSION_LEVEL = "session_level"

private const val PREF_KEY_SESSION_CHARGE = "session_charge"

private const val PREF_KEY_SESSION_TIME = "session_time"

private const val PREF_KEY_USED_MAH = "session_used_mah"

private const val PREF_KEY_USED_PCT = "session_used_pct"

/**
 * Holds the design capacity. A missing or non-positive value is read back as unknown.
 */
private const val PREF_KEY_DESIGN_CAPACITY = "design_capacity"

/**
 * fetchSystemDesignCapacity reads this hidden platform class and method through reflection. Any
 * failure yields null and is ignored.
 */
private const val POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile"

private const val POWER_PROFILE_METHOD = "getBatteryCapacity"

/**
 * smoothCurrent averages only the last two blended currents, so the smoothed value follows changes
 * within a sample or two.
 */
private const val SMOOTHING_WINDOW = 2

/**
 * The per-session capacity average replaces the extrapolated capacity only once at least this many
 * health entries exist.
 */
private const val MIN_HEALTH_SESSIONS_FOR_ESTIMATE = 5

/**
 * estimateCurrentFromCharge derives nothing until more than 2.5 seconds separate two charge
 * counter readings.
 */
private const val MIN_CHARGE_SAMPLE_MS = 2500L

/**
 * Paths are tried in order, and the first nonzero parseable value wins.
 */
private val DESIGN_CAPACITY_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_full_design",
    "/sys/class/power_supply/max170xx_battery/charge_full_design",
    "/sys/class/power_supply/bms/charge_full_design",
)

/**
 * readSysfsCurrent tries these in order, and the first readable nonzero value is normalised to mA.
 */
private val CURRENT_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/current_now", "/sys/class/power_supply/max170xx_battery/current_now",
    "/sys/class/power_supply/bms/current_now",
)

private val CURRENT_AVG_PATHS = listOf(
    "/sys/class/power_supply/battery/current_avg", "/sys/class/power_supply/max170xx_battery/current_avg",
    "/sys/class/power_supply/bms/current_avg",
)

private val VOLTAGE_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/voltage_now", "/sys/class/power_supply/max170xx_battery/voltage_now",
    "/sys/class/power_supply/bms/voltage_now",
)

/**
 * Tried in order by readChargeCounterMah, with charge_counter as a second choice. The value passes
 * through normalizeCapacityMah.
 */
private val CHARGE_NOW_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_now",
    "/sys/class/power_supply/battery/charge_counter",
    "/sys/class/power_supply/max170xx_battery/charge_now",
    "/sys/class/power_supply/bms/charge_now",
)

/**
 * readChargeFullMah uses these only when the capacity cannot be extrapolated from the charge
 * counter and level.
 */
private val CHARGE_FULL_PATHS = listOf(
    "/sys/class/power_supply/battery/charge_full", "/sys/class/power_supply/max170xx_battery/charge_full",
    "/sys/class/power_supply/bms/charge_full",
)

/**
 * Content URIs probed for an OS battery estimate. Only those whose authority resolves to an
 * installed provider are queried, reading the battery_estimate column.
 */
private val OS_ESTIMATE_URIS = listOf(
    "content://com.android.settings.battery_estimates/battery_estimates",
    "content://com.android.settings.battery/battery_estimates",
    "content://com.android.settings.fuelgauge/battery_estimates",
)


/**
 * Construction loads persisted data, applies the current sticky broadcast synchronously, and then
 * starts the live receiver and sampler. The sampler runs in the given scope until dispose() is
 * called or the scope is cancelled.
 */
class BatteryMonitor(context: Context, private val scope: CoroutineScope) {
    // Receiver registration, system services and files all go through the application context
    // rather than the caller's context.
    private val appContext = context.applicationContext
    private val batteryManager = appContext.getSystemService(BatteryManager::class.java)
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // Looked up by reflection. When it is null, voltage comes only from sysfs or the broadcast
    // extra.
    private val voltagePropertyId = runCatching {
        BatteryManager::class.java.getField("BATTERY_PROPERTY_VOLTAGE").getInt(null)
    }.getOrNull()
    // Rolling list of history points, capped at MAX_HISTORY_POINTS and rewritten to historyFile
    // after each append.
    private val history = ArrayDeque<BatteryHistoryPoint>()
    private val historyFile = File(appContext.filesDir, "battery_history.json")
    // One entry per qualifying finished charge session, capped at MAX_HEALTH_ENTRIES and mirrored
    // to healthFile.
    private val healthEntries = ArrayDeque<BatteryHealthEntry>()
    private val healthFile = File(appContext.filesDir, "battery_health.json")
    // Window of clamped blended currents averaged by smoothCurrent.
    private val recentCurrents = ArrayDeque<Float>()
    // Time and charge counter of the baseline reading for estimateCurrentFromCharge. It is
    // replaced only when a derivation interval completes, and both update paths share it.
    private var lastChargeSample: Pair<Long, Float>? = null
    // Last positive voltage seen. The sampler uses it when no fresh voltage reading exists.
    private var lastVoltageMv: Int = 0
    // Last smoothed current and when it was stored. decayLastCurrent fades this value when no
    // fresh reading is available.
    private var lastEffectiveCurrent: Float? = null
    private var lastEffectiveTimestamp: Long = 0L
        // Preferences hold the design capacity and the on-battery session values so they survive
        // restarts.
        private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Restored from preferences, where -1 means unknown. Any non-positive stored value becomes
        // null.
        private var designCapacityMah: Int? = prefs.getInt(PREF_KEY_DESIGN_CAPACITY, -1).takeIf { it > 0 }
        // On-battery session start: level, charge counter and time. These are set on the first
        // discharge or on unplug, cleared while charging, and persisted to preferences.
        private var sessionStartLevel: Int? = null
        private var sessionStartChargeMah: Float? = null
        private var sessionStartTime: Long? = null
        // Charge-session state kept only in memory. It is started and finished by broadcasts and
        // integrated by both update paths.
        private var chargeSessionStartLevel: Int? = null
        private var chargeSessionStartChargeMah: Float? = null
        private var chargeSessionStartTime: Long? = null
        private var chargeSessionLastSampleMs: Long? = null
        // Positive charging current integrated over time. It stands in for the charged mAh when
        // the charge counter delta is unavailable.
        private var chargeSessionAccumulatedMah: Float = 0f
        // Status from the previous broadcast. The session handlers compare it with the new status
        // to detect unplug and end-of-charge, and it is updated only at the end of
        // updateFromIntent.
        private var lastStatus: BatteryChargeStatus = BatteryChargeStatus.Unknown
        // Recent readings used for discharge rate, per-screen-state rates and screen-on ratio,
        // capped at MAX_SAMPLE_BUFFER.
        private val samples = ArrayDeque<BatterySample>()
        private var sampleJob: Job? = null
        // Time the published rate last changed. maybeThrottleRate lets a new rate through at most
        // every 15 seconds.
        private var lastRateUpdateMs: Long = 0L
        // Cached result of resolveEstimateUris, resolved once per instance.
        private var availableEstimateUris: List<Uri>? = null
        // Cached OS estimate and the time of the last query attempt; readSystemEstimateMs
        // re-queries only after 15 minutes.
        private var lastSystemEstimateMs: Long? = null
        private var lastSystemEstimateRead: Long = 0L
        // Set when no estimate provider resolves. After that, readSystemEstimateMs only returns
        // the cached value.
        private var systemEstimateDisabled: Boolean = false

    // Starts from a default snapshot. The init block fills it from disk and from the sticky
    // broadcast.
    private val _state = MutableStateFlow(BatterySnapshot())

        val state: StateFlow<BatterySnapshot> = _state

    // Every battery-changed broadcast runs a full updateFromIntent refresh.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            updateFromIntent(intent)
        }
    }

    // Lets dispose unregister only once.
    private var receiverRegistered = false

    // Order matters. Persisted history, health entries and session are loaded before the first
    // update so it builds on them, and design capacity is resolved before the first health
    // computation.
    init {
        loadHistory()
        loadHealthHistory()
        loadSessionState()
        fetchSystemDesignCapacity()
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing, so the snapshot is filled before any live broadcast arrives.
        val sticky = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        updateFromIntent(sticky)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver, while system
        // battery broadcasts still reach it.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
        startInstantSampler()
    }

    // Call this when the monitor is no longer needed: it unregisters the receiver and cancels the
    // sampler. A second call only re-cancels the job, because of the flag and the caught
    // IllegalArgumentException.
    fun dispose() {
        if (receiverRegistered) {
            try {
                appContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                // Receiver was already unregistered
            }
            receiverRegistered = false
        }
        sampleJob?.cancel()
    }

    // Cancels any previous job so that only one loop runs. Each iteration reads instant properties
    // first and then waits an interval chosen from the state that read just published.
    private fun startInstantSampler() {
        sampleJob?.cancel()
        sampleJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                updateInstantProperties()
                val intervalMs = currentSampleIntervalMs()
                delay(intervalMs)
            }
        }
    }

    // Charging counts any plug state other than Unplugged, including Unknown, and a missing
    // PowerManager counts as screen on. Example: screen off on battery gives 8000 ms; otherwise
    // the interval is 1000 ms on Android 9 and lower and 2000 ms on newer releases.
    private fun currentSampleIntervalMs(): Long {
        val screenOn = powerManager?.isInteractive ?: true
        val charging = _state.value.status == BatteryChargeStatus.Charging ||
            _state.value.plugged != BatteryPlug.Unplugged
        val slow = (!screenOn && !charging)
        return if (slow) 8000L else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) 1000L else 2000L
    }

    // Full refresh driven by a battery broadcast. It derives level, status and voltage, updates
    // charge and on-battery sessions, history and samples, then recomputes capacity, health, rate
    // and time estimates and publishes them in one state update. A null intent, which happens when
    // no sticky broadcast exists, changes nothing.
    private fun updateFromIntent(intent: Intent?) {
        if (intent == null) return

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        // Scale is forced to at least 1 so the division below cannot be by zero. Example: level 45
        // with scale 50 gives 90%, and the result is kept within 0 to 100.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val percent = ((level.toFloat() / scale.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
        val status = BatteryChargeStatus.from(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
        val health = BatteryHealth.from(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1))
        // The temperature extra is in tenths of a degree, so 312 becomes 31.2 C.
        val temperatureC = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
        // The property value is divided by 1000 to get mV, and Int.MIN_VALUE is treated as no
        // reading.
        val voltageFromProperty = voltagePropertyId?.let { id ->
            batteryManager?.getIntProperty(id)
                ?.takeIf { it != Int.MIN_VALUE }
                ?.div(1000)
        }
        val gaugeVoltageMv = readGaugeVoltageMv()
        // Sysfs gauge voltage wins, then the BatteryManager property, then the broadcast extra,
        // which defaults to 0. Only positive values update lastVoltageMv.
        val voltageMv = gaugeVoltageMv
            ?: voltageFromProperty
            ?: intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        if (voltageMv > 0) {
            lastVoltageMv = voltageMv
        }
        val plugged = BatteryPlug.from(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
        val technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY).orEmpty()
        val chargeCounterUah = readBatteryManagerChargeCounterUah()
        // The BatteryManager counter is in µAh, so 3,200,000 becomes 3200 mAh; the sysfs charge
        // files are the fallback.
        val chargeCounterMah = chargeCounterUah?.let { it / 1000f } ?: readChargeCounterMah()
        // Full capacity is extrapolated from charge and level: 2000 mAh at 50% gives 4000 mAh. At
        // 0%, or without a counter, sysfs charge_full is used.
        val fullCapacityMah = chargeCounterMah?.let { mah ->
            if (percent > 0) (mah / (percent / 100f)).roundToInt() else null
        } ?: readChargeFullMah()
        // Adopted only when no design capacity came from preferences, the power profile or sysfs.
        // Once set, later estimates never replace it.
        maybeAdoptDesignCapacity(fullCapacityMah)
        val averageCurrentRaw = readAverageCurrentMa()
        val instantCurrentRaw = readInstantCurrentMa()
        val now = System.currentTimeMillis()
        // Shares its baseline with the sampler, so the derived current spans back to whichever
        // path last completed an interval.
        val derivedCurrent = estimateCurrentFromCharge(now, chargeCounterMah)
        // Each current is sign-corrected against status, so charging reads positive and
        // discharging negative whatever sign the device reports.
        val alignedInstant = alignCurrentWithStatus(instantCurrentRaw, status, plugged)
        val alignedAverage = alignCurrentWithStatus(averageCurrentRaw, status, plugged)
        val alignedDerived = alignCurrentWithStatus(derivedCurrent, status, plugged)
        // The blended value is null only when the instant, average and derived currents are all
        // missing.
        val instantCurrent = blendCurrents(alignedInstant, alignedAverage, alignedDerived)
        val smoothedCurrent = smoothCurrent(instantCurrent)
        registerCurrentSample(smoothedCurrent)
        // Falls back to the smoothed value, then to a decayed copy of the last known current.
        val effectiveCurrent = instantCurrent ?: smoothedCurrent ?: decayLastCurrent(now)
        // Power prefers the aligned raw instant current over the blended value.
        val powerInstantMw = computePowerMw(voltageMv, alignedInstant ?: instantCurrent ?: smoothedCurrent)
        // Charge-session integration prefers the aligned average current, then the blended, raw
        // instant and derived readings.
        val chargingControlCurrent = alignedAverage
            ?: instantCurrent
            ?: alignedInstant
            ?: alignedDerived
            ?: smoothedCurrent
        // Both session handlers compare against lastStatus, which still holds the previous
        // broadcast's status here.
        handleChargingSession(status, percent, chargeCounterMah, chargingControlCurrent, now)
        handleSessionTracking(status, percent, chargeCounterMah, now)

        // Used percent and mAh are clamped at zero, so a rising level during a session reads as no
        // usage rather than negative usage.
        val usedPercentSession = sessionStartLevel?.let { (it - percent).coerceAtLeast(0) }
        val usedMahSession = sessionStartChargeMah?.let { start -> chargeCounterMah?.let { end -> (start - end).coerceAtLeast(0f) } }
        val sessionStarted = sessionStartTime?.let { now - it }
        persistSessionUsage(usedPercentSession, usedMahSession, sessionStarted)

        appendHistory(percent, effectiveCurrent, voltageMv)
        recordSample(
            timestamp = now,
            chargeCounterUah = chargeCounterUah ?: chargeCounterMah?.times(1000f)?.roundToInt()?.toLong(),
            currentNowMa = alignedInstant?.toInt(),
            currentAvgMa = alignedAverage?.toInt(),
            levelPercent = percent,
            isScreenOn = powerManager?.isInteractive ?: true,
            isCharging = status == BatteryChargeStatus.Charging
        )
        // Prefer moving average of full-charge capacity from recent sessions
        val historyAverage = computeFullCapacityMovingAverage()
        // Use at least 5 recent sessions for moving average when available
        val sampleCount = healthEntries.size
        // The weighted session average of the last five entries is used only when at least five
        // health entries exist. Example: entries averaging 4400 mAh give 4400 regardless of this
        // reading's extrapolation; with four entries, the extrapolated capacity is used instead.
        val estimate = if (historyAverage != null && sampleCount >= MIN_HEALTH_SESSIONS_FOR_ESTIMATE) historyAverage.roundToInt() else fullCapacityMah

        // Rates are in mAh per hour. The screen-on and screen-off rates fall back to the overall
        // discharge rate when no samples exist for that screen state.
        val rateActive = computeDischargeRateMahPerHour()
        val rateOn = computeStateRate(true) ?: rateActive
        val rateOff = computeStateRate(false) ?: rateActive
        // When no capacity is known in this round, the previously published estimate is reused.
        val remainingMah = computeRemainingMah(percent, estimate ?: _state.value.capacityEstimateMah, chargeCounterMah)
        val timeEstimate = computeTimeEstimate(remainingMah, rateOn, rateOff, computeScreenOnRatio())

        // Percent per hour is current divided by the design capacity, or by the estimate when no
        // design is known. When no current exists, it is the level slope over history.
        val computedRate = (computeRatePercentPerHour(
            effectiveCurrent,
            designCapacityMah,
            estimate ?: _state.value.capacityEstimateMah
        ) ?: computeRateFromHistory())
        // The new rate is mixed 60/40 with the last published rate, and is published only if 15
        // seconds have passed since the last change.
        val smoothedRate = smoothRate(computedRate, _state.value.ratePercentPerHour)
        val ratePerHour = maybeThrottleRate(now, smoothedRate, _state.value.ratePercentPerHour)
            // Health prefers the weighted session capacity average over the design capacity, even
            // with fewer than five entries. Otherwise it uses this round's estimate.
            val newHealthPercent = computeHealthPercentFromCapacity(historyAverage, designCapacityMah)
                ?: computeHealthPercent(estimate, designCapacityMah)

        val mixedHours = timeEstimate?.third

        // Read Android system battery estimate and blend with calculated mixedHours
        val osEstimateMs = readSystemEstimateMs()
        // Blends the calculated mixed hours with the OS estimate.
        val blended = computeBlendedTimeRemainingHours(mixedHours, osEstimateMs)

        // Fields not listed keep their previous values. powerAverageMw is carried over because
        // only the sampler computes it.
        _state.update { prev ->
            prev.copy(
                levelPercent = percent,
                status = status,
                health = health,
                temperatureC = temperatureC,
                voltageMv = voltageMv,
                plugged = plugged,
                technology = technology.ifBlank { "--" },
                chargeCounterMah = chargeCounterMah,
                capacityEstimateMah = estimate,
                currentInstantMa = effectiveCurrent,
                currentAverageMa = averageCurrentRaw ?: prev.currentAverageMa,
                powerInstantMw = powerInstantMw,
                powerAverageMw = prev.powerAverageMw,
                history = history.toList(),
                lastUpdated = System.currentTimeMillis(),
                designCapacityMah = designCapacityMah,
                    healthPercent = newHealthPercent,
                timeRemainingActiveHours = timeEstimate?.first,
                timeRemainingStandbyHours = timeEstimate?.second,
                timeRemainingMixedHours = mixedHours,
                blendedTimeRemainingHours = blended,
                systemEstimateMs = osEstimateMs ?: prev.systemEstimateMs,
                healthHistory = healthEntries.toList(),
                healthRecentAverage = computeHealthMovingAverage(),
                healthTrendPerMonth = computeHealthTrendPerMonth(),
                ratePercentPerHour = ratePerHour,
                usedPercentSinceUnplug = usedPercentSession,
                usedMahSinceUnplug = usedMahSession,
                timeOnBatteryMs = sessionStartTime?.let { now - (it) },
                sessionStartLevel = sessionStartLevel,
                sessionStartChargeMah = sessionStartChargeMah,
                sessionStartTimeMs = sessionStartTime
            )
        }
        // Updated after the session handlers so the next broadcast can detect transitions.
        lastStatus = status
    }

    // Sampler tick. It reads currents and the charge counter without a broadcast, reusing the last
    // published status, plug, level and capacity estimate. It integrates charge current, appends
    // history and a sample, and refreshes power, rate, health and time estimates, while level,
    // status and capacity estimate stay as the last broadcast left them.
    private fun updateInstantProperties() {
        val averageCurrentRaw = readAverageCurrentMa()
        val instantCurrentRaw = readInstantCurrentMa()
        val chargeCounterUah = readBatteryManagerChargeCounterUah()
        val chargeCounterMah = chargeCounterUah?.let { it / 1000f } ?: readChargeCounterMah()
        val now = System.currentTimeMillis()

        val derivedCurrent = estimateCurrentFromCharge(now, chargeCounterMah)
        val alignedInstant = alignCurrentWithStatus(instantCurrentRaw, _state.value.status, _state.value.plugged)
        val alignedAverage = alignCurrentWithStatus(averageCurrentRaw, _state.value.status, _state.value.plugged)
        val alignedDerived = alignCurrentWithStatus(derivedCurrent, _state.value.status, _state.value.plugged)
        val instantCurrent = blendCurrents(alignedInstant, alignedAverage, alignedDerived)
        val smoothedCurrent = smoothCurrent(instantCurrent)
        registerCurrentSample(smoothedCurrent)
        val effectiveCurrent = instantCurrent ?: smoothedCurrent ?: decayLastCurrent(now)
        val chargingControlCurrent = alignedAverage
            ?: instantCurrent
            ?: alignedInstant
            ?: alignedDerived
            ?: smoothedCurrent
        // Integrating on every tick gives charged mAh finer time steps than broadcasts alone.
        // Nothing accumulates unless a broadcast has already started a session.
        if (_state.value.status == BatteryChargeStatus.Charging) {
            accumulateChargeSession(now, chargingControlCurrent)
        }

        // With no current at all, no history point or sample is recorded and the state is left
        // unchanged for this tick.
        if (effectiveCurrent == null && instantCurrent == null) {
            return
        }

        // Falls back to the last positive voltage, which is 0 until any voltage has been seen.
        val voltageMv = readInstantVoltage() ?: lastVoltageMv
        appendHistory(_state.value.levelPercent, effectiveCurrent, voltageMv)
        recordSample(
            timestamp = now,
            chargeCounterUah = chargeCounterUah ?: chargeCounterMah?.times(1000f)?.roundToInt()?.toLong(),
            currentNowMa = alignedInstant?.toInt(),
            currentAvgMa = alignedAverage?.toInt(),
            levelPercent = _state.value.levelPercent,
            isScreenOn = powerManager?.isInteractive ?: true,
            isCharging = _state.value.status == BatteryChargeStatus.Charging
        )

        val rateActive = computeDischargeRateMahPerHour()
        val rateOn = computeStateRate(true) ?: rateActive
        val rateOff = computeStateRate(false) ?: rateActive
        val remainingMah = computeRemainingMah(
            _state.value.levelPercent,
            _state.value.capacityEstimateMah,
            chargeCounterMah
        )
        val timeEstimate = computeTimeEstimate(remainingMah, rateOn, rateOff, computeScreenOnRatio())

        // Instant power prefers the aligned instant current and average power prefers the aligned
        // average. Each keeps the previously published value only when no current is available.
        val instantPower = computePowerMw(voltageMv, alignedInstant ?: effectiveCurrent) ?: _state.value.powerInstantMw
        val averagePower = computePowerMw(voltageMv, alignedAverage ?: alignedInstant ?: effectiveCurrent) ?: _state.value.powerAverageMw

        // Read Android system battery estimate and blend with calculated mixedHours
        val osEstimateMs = readSystemEstimateMs()
        val blended = computeBlendedTimeRemainingHours(timeEstimate?.third, osEstimateMs)

        // The session usage preference write happens inside this update, so it runs on every tick
        // that reaches here.
        _state.update { prev ->
            val design = designCapacityMah
            val capacityEstimate = prev.capacityEstimateMah
            val historyFullCapacity = computeFullCapacityMovingAverage()
            val newHealth = computeHealthPercentFromCapacity(historyFullCapacity, design)
                ?: computeHealthPercent(capacityEstimate, design)

            val updatedUsedSince = sessionStartChargeMah?.let { start -> chargeCounterMah?.let { end -> (start - end).coerceAtLeast(0f) } } ?: prev.usedMahSinceUnplug
            val updatedTimeOn = sessionStartTime?.let { now - it } ?: prev.timeOnBatteryMs
            // Level comes from the last broadcast, so the used percent changes only when a
            // broadcast arrives, while used mAh follows the live counter.
            val sessionPercent = sessionStartLevel?.let { (it - _state.value.levelPercent).coerceAtLeast(0) }
            persistSessionUsage(sessionPercent, updatedUsedSince, updatedTimeOn)

            prev.copy(
                chargeCounterMah = chargeCounterMah ?: prev.chargeCounterMah,
                currentInstantMa = effectiveCurrent ?: prev.currentInstantMa,
                currentAverageMa = averageCurrentRaw ?: prev.currentAverageMa,
                powerInstantMw = instantPower,
                powerAverageMw = averagePower,
                history = history.toList(),
                lastUpdated = System.currentTimeMillis(),
                designCapacityMah = design,
                healthPercent = newHealth,
                timeRemainingActiveHours = timeEstimate?.first,
                timeRemainingStandbyHours = timeEstimate?.second,
                timeRemainingMixedHours = timeEstimate?.third,
                blendedTimeRemainingHours = blended,
                systemEstimateMs = osEstimateMs ?: prev.systemEstimateMs,
                healthHistory = healthEntries.toList(),
                healthRecentAverage = computeHealthMovingAverage(),
                healthTrendPerMonth = computeHealthTrendPerMonth(),
                ratePercentPerHour = maybeThrottleRate(now, smoothRate(computeRatePercentPerHour(effectiveCurrent ?: prev.currentInstantMa, design, capacityEstimate) ?: computeRateFromHistory(), prev.ratePercentPerHour), prev.ratePercentPerHour),
                usedPercentSinceUnplug = sessionPercent,
                usedMahSinceUnplug = updatedUsedSince,
                timeOnBatteryMs = updatedTimeOn,
                sessionStartLevel = sessionStartLevel ?: prev.sessionStartLevel,
                sessionStartChargeMah = sessionStartChargeMah ?: prev.sessionStartChargeMah,
                sessionStartTimeMs = sessionStartTime ?: prev.sessionStartTimeMs
            )
        }
    }

    // Adds a timestamped point, drops the oldest beyond 240, and rewrites the whole JSON file.
    // This runs on every broadcast and on every sampler tick that has a current.
    private fun appendHistory(levelPercent: Int, currentMa: Float?, voltageMv: Int?) {
        val powerMw = computePowerMw(voltageMv, currentMa)
        val point = BatteryHistoryPoint(
            timestamp = System.currentTimeMillis(),
            levelPercent = levelPercent,
            currentMa = currentMa,
            voltageMv = voltageMv,
            powerMw = powerMw
        )
        history.add(point)
        while (history.size > MAX_HISTORY_POINTS) history.removeFirst()
        persistHistory()
    }

    // mV times mA gives µW, so dividing by 1000 gives mW. Example: 3850 mV at -500 mA is -1925 mW,
    // and the sign follows the current.
    private fun computePowerMw(voltageMv: Int?, currentMa: Float?): Float? {
        if (voltageMv == null || currentMa == null) return null
        return (voltageMv * currentMa) / 1000f
    }

    // Derives current from the change in charge counter over elapsed time. The first call only
    // seeds the baseline, and calls within 2.5 s return null without moving it, so the interval
    // grows until it passes. Example: 3000 to 2995 mAh over 36 s is -5 mAh over 0.01 h, which
    // gives -500 mA.
    private fun estimateCurrentFromCharge(now: Long, chargeCounterMah: Float?): Float? {
        if (chargeCounterMah == null) return null
        val last = lastChargeSample
        if (last == null) {
            lastChargeSample = now to chargeCounterMah
            return null
        }
        val (lastTime, lastCharge) = last
        val dtMs = now - lastTime
        if (dtMs <= MIN_CHARGE_SAMPLE_MS) return null
        lastChargeSample = now to chargeCounterMah
        val dtHours = dtMs / 3_600_000f
        if (dtHours <= 0f) return null
        val deltaMah = chargeCounterMah - lastCharge
        val estimate = deltaMah / dtHours
        return clampCurrent(estimate)
    }

    // Returns null without touching the window when there is no input, so gaps do not dilute the
    // average.
    private fun smoothCurrent(current: Float?): Float? {
        if (current == null) return null
        recentCurrents.add(clampCurrent(current))
        while (recentCurrents.size > SMOOTHING_WINDOW) {
            recentCurrents.removeFirst()
        }
        // Example: a window holding 400 and 600 gives 500.
        return clampCurrent(recentCurrents.average().toFloat())
    }

    // Voltage read for the sampler, without the broadcast extra. It updates lastVoltageMv only for
    // positive readings but returns any non-null reading.
    private fun readInstantVoltage(): Int? {
        val gaugeVoltage = readGaugeVoltageMv()
        val voltageFromProperty = voltagePropertyId?.let { id ->
            batteryManager?.getIntProperty(id)
                ?.takeIf { it != Int.MIN_VALUE }
                ?.div(1000)
        }
        val voltage = gaugeVoltage ?: voltageFromProperty
        if (voltage != null) {
            if (voltage > 0) {
                lastVoltageMv = voltage
            }
            return voltage
        }
        return null
    }

    // Ignores null so the stored current and its timestamp keep aging toward the stale cutoff.
    private fun registerCurrentSample(sample: Float?) {
        if (sample == null) return
        lastEffectiveCurrent = clampCurrent(sample)
        lastEffectiveTimestamp = System.currentTimeMillis()
    }

    // The decayed value replaces the stored one while the timestamp stays the same, so repeated
    // calls compound the decay. Example: 1000 mA last seen 10 s ago becomes 1000 × 0.985^10, about
    // 860 mA.
    private fun decayLastCurrent(now: Long): Float? {
        val base = lastEffectiveCurrent ?: return null
        val elapsedMs = now - lastEffectiveTimestamp
        if (elapsedMs > STALE_CURRENT_MS) {
            return null
        }
        // Anything under one second still counts as one step.
        val steps = (elapsedMs / 1000f).coerceAtLeast(1f)
        // Decay the last known current by 1.5% per elapsed second
        val decayFactor = 0.985f.pow(steps)
        val decayed = base * decayFactor
        val clamped = clampCurrent(decayed)
        lastEffectiveCurrent = clamped
        return clamped
    }

    // A nonzero BatteryManager reading wins; sysfs is read only when it is missing or zero.
    private fun readInstantCurrentMa(): Float? {
        val managerCurrent = readBatteryManagerCurrent(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        if (managerCurrent != null) {
            return normalizeCurrent(managerCurrent)
        }
        return readSysfsCurrent(CURRENT_NOW_PATHS)?.let { normalizeCurrent(it) }
    }

    private fun readAverageCurrentMa(): Float? {
        val managerCurrent = readBatteryManagerCurrent(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
        if (managerCurrent != null) {
            return normalizeCurrent(managerCurrent)
        }
        return readSysfsCurrent(CURRENT_AVG_PATHS)?.let { normalizeCurrent(it) }
    }

    // Long.MIN_VALUE from getLongProperty and zero are both treated as no reading.
    private fun readBatteryManagerCurrent(property: Int): Float? {
        val manager = batteryManager ?: return null
        val value = manager.getLongProperty(property)
        return if (value != Long.MIN_VALUE && value != 0L) value.toFloat() else null
    }

    // Returned in µAh; callers divide by 1000.
    private fun readBatteryManagerChargeCounterUah(): Long? {
        val manager = batteryManager ?: return null
        val value = manager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        return if (value != Long.MIN_VALUE && value != 0L) value else null
    }

    // Tries each path in order and accepts integer or decimal text, truncating decimals. Missing
    // files, unreadable or unparseable text, and zero all move on to the next path.
    private fun readSysfsCurrent(paths: List<String>): Float? {
        for (path in paths) {
            val file = File(path)
            if (!file.exists()) continue
            val text = runCatching { file.readText() }.getOrNull()?.trim() ?: continue
            val value = text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: continue
            if (value != 0L) {
                return value.toFloat()
            }
        }
        return null
    }

    // Same search as readSysfsCurrent but returns the raw long.
    private fun readSysfsLong(paths: List<String>): Long? {
        for (path in paths) {
            val file = File(path)
            if (!file.exists()) continue
            val text = runCatching { file.readText() }.getOrNull()?.trim() ?: continue
            val value = text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: continue
            if (value != 0L) return value
        }
        return null
    }

    // The sign is discarded. Magnitudes above 10,000 are taken as micro-units and divided by 1000,
    // so 4,000,000 becomes 4000 mAh while 4000 stays 4000.
    private fun normalizeCapacityMah(raw: Long): Float? {
        val magnitude = abs(raw)
        if (magnitude == 0L) return null
        return if (magnitude > 10_000L) {
            magnitude / 1000f
        } else {
            magnitude.toFloat()
        }
    }

    private fun readChargeCounterMah(): Float? {
        val raw = readSysfsLong(CHARGE_NOW_PATHS) ?: return null
        return normalizeCapacityMah(raw)
    }

    private fun readChargeFullMah(): Int? {
        val raw = readSysfsLong(CHARGE_FULL_PATHS) ?: return null
        return normalizeCapacityMah(raw)?.roundToInt()
    }

    // Magnitudes up to 12,000 are taken as mA and larger ones as µA: -450,000 becomes -450 mA. The
    // result is then clamped to ±8000 mA.
    private fun normalizeCurrent(rawValue: Float?): Float? {
        if (rawValue == null) return null
        val magnitude = abs(rawValue)
        val ma = when {
            magnitude <= 12_000f -> rawValue
            else -> rawValue / 1000f
        }
        return clampCurrent(ma)
    }

    // Instant and average are mixed 90/10 when both exist, so 1000 and 500 give 950. Otherwise the
    // first available of instant, average, then the charge-derived current is used.
    private fun blendCurrents(currentNowMa: Float?, currentAvgMa: Float?, derivedCurrent: Float?): Float? {
        return when {
            currentNowMa != null && currentAvgMa != null -> clampCurrent(
                (currentNowMa * 0.9f) + (currentAvgMa * 0.1f)
            )
            currentNowMa != null -> clampCurrent(currentNowMa)
            currentAvgMa != null -> clampCurrent(currentAvgMa)
            derivedCurrent != null -> clampCurrent(derivedCurrent)
            else -> null
        }
    }

    // Flips the sign when it contradicts status by more than 50 mA. Being plugged, charging or
    // full expects positive; anything else expects negative. Example: -800 mA while charging
    // becomes 800. Values within ±50 mA, and any value under Unknown status, pass unchanged.
    private fun alignCurrentWithStatus(
        currentMa: Float?,
        status: BatteryChargeStatus,
        plugged: BatteryPlug
    ): Float? {
        if (currentMa == null) return null
        if (status == BatteryChargeStatus.Unknown) return currentMa
        val expectPositive = status == BatteryChargeStatus.Charging ||
            status == BatteryChargeStatus.Full ||
            plugged != BatteryPlug.Unplugged
        val tolerance = 50f
        return when {
            expectPositive && currentMa < -tolerance -> -currentMa
            (!expectPositive) && currentMa > tolerance -> -currentMa
            else -> currentMa
        }
    }

    // Level slope over up to the last 120 history points, in percent per hour, negative while
    // discharging. Example: 80% to 78% over 30 minutes gives -4 %/h.
    private fun computeRateFromHistory(): Float? {
        if (history.size < 2) return null
        val candidate = history.toList().takeLast(120)
        if (candidate.size < 2) return null
        val oldest = candidate.first()
        val newest = candidate.last()
        val dtMs = newest.timestamp - oldest.timestamp
        if (dtMs <= 0L) return null
        val dtHours = dtMs / 3_600_000f
        if (dtHours <= 0f) return null
        val deltaPercent = newest.levelPercent - oldest.levelPercent
        return deltaPercent / dtHours
    }

    // Readings above 100,000 are divided by 1000, so 3,870,000 becomes 3870 mV. Zero or negative
    // results move on to the next path.
    private fun readGaugeVoltageMv(): Int? {
        for (path in VOLTAGE_NOW_PATHS) {
            val file = File(path)
            if (!file.exists()) continue
            val text = runCatching { file.readText() }.getOrNull()?.trim() ?: continue
            val raw = text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: continue
            if (raw == 0L) continue
            val magnitude = abs(raw)
            // Values above 100000 are reported in microvolts
            val millivolts = if (magnitude > 100_000L) (raw / 1000L).toInt() else raw.toInt()
            if (millivolts > 0) return millivolts
        }
        return null
    }

    // Maintains the on-battery session. It starts one when discharging or not charging with none
    // running, restarts it on a transition from Charging to on battery, and clears it and its
    // preferences whenever status is Charging. Full and Unknown leave the session untouched.
    private fun handleSessionTracking(
        status: BatteryChargeStatus,
        levelPercent: Int,
        chargeCounterMah: Float?,
        now: Long
    ) {
        val usingOnBattery = status == BatteryChargeStatus.Discharging || status == BatteryChargeStatus.NotCharging

        if (sessionStartTime == null && usingOnBattery) {
            // Session just began (user unplugged or device discharging)
            sessionStartLevel = levelPercent
            sessionStartChargeMah = chargeCounterMah
            sessionStartTime = now
            persistSessionState()
        }

        // Restarts even when a session restored from preferences is running, because lastStatus
        // shows an unplug since the previous broadcast.
        if (lastStatus == BatteryChargeStatus.Charging && usingOnBattery) {
            // User just unplugged
            sessionStartLevel = levelPercent
            sessionStartChargeMah = chargeCounterMah
            sessionStartTime = now
            persistSessionState()
        }

        // If charging, clear session tracking (prefs cleared too)
        if (status == BatteryChargeStatus.Charging) {
            sessionStartTime = null
            sessionStartLevel = null
            sessionStartChargeMah = null
            clearSessionState()
        }
    }

    // Replaces in-memory history with the file contents, and missing keys become null. Read or
    // parse failures are swallowed, and a failure partway through keeps the points added before
    // it.
    private fun loadHistory() {
        if (!historyFile.exists()) return
        runCatching {
            val json = historyFile.readText()
            // runCatching is inline, so this return leaves loadHistory itself.
            if (json.isBlank()) return
            val arr = JSONArray(json)
            history.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val current = if (obj.has("current")) obj.optDouble("current").toFloat() else null
                val voltage = if (obj.has("voltage")) obj.optInt("voltage") else null
                val power = if (obj.has("power")) obj.optDouble("power").toFloat() else null
                history.add(
                    BatteryHistoryPoint(
                        timestamp = obj.optLong("timestamp"),
                        levelPercent = obj.optInt("level"),
                        currentMa = current,
                        voltageMv = voltage,
                        powerMw = power
                    )
                )
            }
            while (history.size > MAX_HISTORY_POINTS) history.removeFirst()
            _state.update { prev ->
                prev.copy(history = history.toList())
            }
        }
    }

    // Rewrites the whole file and ignores write failures. Null fields are omitted so that
    // loadHistory reads them back as null.
    private fun persistHistory() {
        runCatching {
            val arr = JSONArray()
            history.forEach { point ->
                val obj = JSONObject()
                obj.put("timestamp", point.timestamp)
                obj.put("level", point.levelPercent)
                point.currentMa?.let { obj.put("current", it.toDouble()) }
                point.voltageMv?.let { obj.put("voltage", it) }
                point.powerMw?.let { obj.put("power", it.toDouble()) }
                arr.put(obj)
            }
            historyFile.writeText(arr.toString())
        }
    }

    // Only the first positive estimate is taken, and only while no design capacity is known.
    private fun maybeAdoptDesignCapacity(estimate: Int?) {
        if (designCapacityMah != null) return
        val candidate = estimate?.takeIf { it > 0 } ?: return
        setDesignCapacity(candidate, persist = true)
    }

    // Tries the reflected power-profile capacity, then sysfs. A non-positive result from either is
    // ignored, and nothing is stored if both fail. The method is skipped when a capacity is
    // already known.
    private fun fetchSystemDesignCapacity() {
        if (designCapacityMah != null) return
        val capacity = runCatching {
            val clazz = Class.forName(POWER_PROFILE_CLASS)
            val ctor = clazz.getConstructor(Context::class.java)
            val profile = ctor.newInstance(appContext)
            val method = clazz.getMethod(POWER_PROFILE_METHOD)
            (method.invoke(profile) as? Double)?.roundToInt()
        }.getOrNull()

        val fromSysfs = readDesignCapacitySysfs()
        val resolved = capacity?.takeIf { it > 0 } ?: fromSysfs?.takeIf { it > 0 }
        if (resolved != null && resolved > 0) {
            setDesignCapacity(resolved, persist = true)
        }
    }

    private fun readDesignCapacitySysfs(): Int? {
        for (path in DESIGN_CAPACITY_PATHS) {
            val file = File(path)
            if (!file.exists()) continue
            val text = runCatching { file.readText() }.getOrNull()?.trim() ?: continue
            val raw = text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: continue
            if (raw == 0L) continue
            // Values above 10,000 are treated as µAh.
            val mah = if (raw > 10_000L) raw / 1000L else raw
            val asInt = mah.toInt()
            if (asInt > 0) return asInt
        }
        return null
    }

    // Example: 4200 mAh against a 5000 mAh design gives 84%. Results above 100 are not capped.
    private fun computeHealthPercent(estimate: Int?, design: Int?): Float? {
        if (estimate == null || design == null || design <= 0) return null
        return (estimate.toFloat() / design.toFloat()) * 100f
    }

    private fun computeHealthPercentFromCapacity(capacityMah: Float?, design: Int?): Float? {
        if (capacityMah == null || design == null || design <= 0) return null
        return (capacityMah / design.toFloat()) * 100f
    }

    // mA divided by mAh is the fraction of capacity per hour. Example: -500 mA on a 5000 mAh
    // design gives -10 %/h. Design capacity takes priority over the estimate.
    private fun computeRatePercentPerHour(currentMa: Float?, design: Int?, estimate: Int?): Float? {
        if (currentMa == null) return null
        val capacity = design ?: estimate ?: return null
        if (capacity <= 0) return null
        return (currentMa / capacity.toFloat()) * 100f
    }

    // Example: new 10 and previous 5 give 8. A null new rate keeps the previous one.
    private fun smoothRate(newRate: Float?, previous: Float?): Float? {
        if (newRate == null) return previous
        if (previous == null) return newRate
        return (newRate * 0.6f) + (previous * 0.4f)
    }

    // lastRateUpdateMs is shared by both update paths, so the 15 s window spans broadcasts and
    // sampler ticks together.
    private fun maybeThrottleRate(now: Long, candidate: Float?, previous: Float?): Float? {
        if (candidate == null) return previous
        if (now - lastRateUpdateMs >= 15_000L) {
            lastRateUpdateMs = now
            return candidate
        }
        return previous
    }

    // Weighted mean of health over the last five entries. Each entry is weighted by its charged
    // percent, or 1 when that is missing. Example: 90% weighted 20 and 80% weighted 60 give 82.5%.
    // Entries without health are skipped, and the result is null if none remain.
    private fun computeHealthMovingAverage(window: Int = 5): Float? {
        val recent = healthEntries.toList().takeLast(window)
        if (recent.isEmpty()) return null
        var weightedSum = 0.0
        var totalWeight = 0.0
        recent.forEach { entry ->
            val health = entry.healthPercent ?: return@forEach
            val charged = entry.chargedPercent?.takeIf { it > 0f }
            val weight = charged ?: 1f
            weightedSum += (health.toDouble() * weight)
            totalWeight += weight
        }
        if (totalWeight <= 0.0) return null
        return (weightedSum / totalWeight).toFloat()
    }

    // Same weighting as computeHealthMovingAverage, applied to capacity mAh. Non-positive
    // capacities are skipped.
    private fun computeFullCapacityMovingAverage(window: Int = 5): Float? {
        val recent = healthEntries.toList().takeLast(window)
        if (recent.isEmpty()) return null
        var weightedSum = 0.0
        var totalWeight = 0.0
        recent.forEach { entry ->
            val estimate = entry.capacityMah?.takeIf { it > 0 } ?: return@forEach
            val charged = entry.chargedPercent?.takeIf { it > 0f }
            val weight = charged ?: 1f
            weightedSum += (estimate.toDouble() * weight.toDouble())
            totalWeight += weight.toDouble()
        }
        if (totalWeight <= 0.0) return null
        return (weightedSum / totalWeight).toFloat()
    }

    // Least-squares slope of health over time, scaled to a 30-day month. It needs at least three
    // entries with health spanning at least seven days. A slope steeper than 30 points per month
    // returns null.
    private fun computeHealthTrendPerMonth(): Float? {
        val points = healthEntries.mapNotNull { entry ->
            val health = entry.healthPercent ?: return@mapNotNull null
            val ts = entry.timestamp.toFloat()
            ts to health
        }
        if (points.size < 3) return null
        val minTs = points.minOf { it.first }
        val maxTs = points.maxOf { it.first }
        val spanMs = maxTs - minTs
        if (spanMs < 7f * 24f * 60f * 60f * 1000f) return null

        val meanX = points.map { it.first }.average().toFloat()
        val meanY = points.map { it.second }.average().toFloat()
        var num = 0f
        var den = 0f
        points.forEach { (x, y) ->
            num += (x - meanX) * (y - meanY)
            den += (x - meanX) * (x - meanX)
        }
        if (den == 0f) return null
        val slopePerMs = num / den
        val slopePerMonth = slopePerMs * (30f * 24f * 60f * 60f * 1000f)
        if (abs(slopePerMonth) > 30f) return null
        return slopePerMonth
    }

    // Public override of the design capacity; non-positive values are ignored. Published health is
    // recomputed from the current estimate, while stored health entries keep the health they were
    // recorded with.
    fun updateDesignCapacityMah(mah: Int) {
        if (mah <= 0) return
        setDesignCapacity(mah, persist = true)
        val estimate = _state.value.capacityEstimateMah
        _state.update { prev -> prev.copy(designCapacityMah = mah, healthPercent = computeHealthPercent(estimate, mah), healthHistory = healthEntries.toList(), healthRecentAverage = computeHealthMovingAverage(), healthTrendPerMonth = computeHealthTrendPerMonth()) }
    }

    // Drops the stored value and re-detects from the power profile or sysfs. If neither yields a
    // value, design stays null until a later broadcast adopts an extrapolated capacity.
    fun clearDesignCapacity() {
        designCapacityMah = null
        prefs.edit().remove(PREF_KEY_DESIGN_CAPACITY).apply()
        fetchSystemDesignCapacity()
        val design = designCapacityMah
        _state.update { prev ->
            prev.copy(
                designCapacityMah = design,
                healthPercent = computeHealthPercent(prev.capacityEstimateMah, design),
                healthHistory = healthEntries.toList(),
                healthRecentAverage = computeHealthMovingAverage(),
                healthTrendPerMonth = computeHealthTrendPerMonth()
            )
        }
    }

    // persist=false would change the value only for this instance.
    private fun setDesignCapacity(value: Int, persist: Boolean) {
        designCapacityMah = value
        if (persist) {
            prefs.edit().putInt(PREF_KEY_DESIGN_CAPACITY, value).apply()
        }
    }

    private fun clampCurrent(value: Float): Float {
        return value.coerceIn(-MAX_CURRENT_ABS_MA, MAX_CURRENT_ABS_MA)
    }

    // Appends to the in-memory sample buffer and drops the oldest sample beyond 300.
    private fun recordSample(
        timestamp: Long,
        chargeCounterUah: Long?,
        currentNowMa: Int?,
        currentAvgMa: Int?,
        levelPercent: Int,
        isScreenOn: Boolean,
        isCharging: Boolean
    ) {
        samples.add(
            BatterySample(
                timestamp = timestamp,
                chargeCounterUah = chargeCounterUah,
                currentNowMa = currentNowMa,
                currentAvgMa = currentAvgMa,
                levelPercent = levelPercent,
                isScreenOn = isScreenOn,
                isCharging = isCharging
            )
        )
        while (samples.size > MAX_SAMPLE_BUFFER) {
            samples.removeFirst()
        }
    }

    // Plain mean of whichever of current-now and current-average are present, with signs kept.
    private fun blendCurrentForRate(sample: BatterySample): Double? {
        val list = listOfNotNull(sample.currentNowMa, sample.currentAvgMa)
        if (list.isEmpty()) return null
        return list.average()
    }

    // Mean absolute current in mA, which equals mAh per hour. It covers non-charging samples among
    // the last 120 that match the screen state, preferring each sample's average current.
    private fun computeStateRate(isScreenOn: Boolean): Double? {
        val recent = samples.toList().takeLast(120).filter { !it.isCharging && it.isScreenOn == isScreenOn }
        if (recent.isEmpty()) return null
        val values = recent.mapNotNull { it.currentAvgMa ?: it.currentNowMa }.map { it.absoluteValue.toDouble() }
        if (values.isEmpty()) return null
        return values.average()
    }

    // Fraction of recent non-charging samples with the screen on, kept within 5 to 95%, and 0.2
    // when there are no such samples. Example: 30 of 100 gives 0.3.
    private fun computeScreenOnRatio(): Double {
        val recent = samples.toList().takeLast(200).filter { !it.isCharging }
        if (recent.isEmpty()) return 0.2
        val onCount = recent.count { it.isScreenOn }
        return (onCount.toDouble() / recent.size.toDouble()).coerceIn(0.05, 0.95)
    }

    // Example without a counter: a 4000 mAh estimate at 50% gives 2000 mAh. With no capacity known
    // at all the result is 0.
    private fun computeRemainingMah(levelPercent: Int, capacityEstimate: Int?, chargeCounterMah: Float?): Double {
        // Prefer measured charge counter when available to estimate remaining battery
        if (chargeCounterMah != null && chargeCounterMah > 0f) {
            return chargeCounterMah.toDouble()
        }

        // Otherwise use estimated capacity or design capacity scaled by percent
        val capacity = when {
            capacityEstimate != null -> capacityEstimate
            designCapacityMah != null -> designCapacityMah!!
            else -> computeFullCapacityMovingAverage()?.roundToInt() ?: 0
        }

        return (capacity * (levelPercent / 100.0)).coerceAtLeast(0.0)
    }

    // Returns null unless there are at least three samples and both the first and last of the last
    // 60 carry a counter. Example: the counter falls 100,000 µAh over 0.5 h, giving 200 mAh/h. If
    // the counter did not fall, the last sample's blended current and then the screen-state rate
    // are used.
    private fun computeDischargeRateMahPerHour(): Double? {
        if (samples.size < 3) return null
        val recent = samples.toList().takeLast(60)
        if (recent.size < 2) return null
        val first = recent.first()
        val last = recent.last()
        val startUah = first.chargeCounterUah
        val endUah = last.chargeCounterUah
        val slopeRate = if (startUah != null && endUah != null) {
            val deltaUah = startUah - endUah
            val hours = (last.timestamp - first.timestamp) / 3_600_000.0
            if (deltaUah > 0 && hours > 0.0) (deltaUah / 1000.0) / hours else null
        } else {
            return null
        }

        val blended = blendCurrentForRate(last)?.absoluteValue
        val stateRate = computeStateRate(last.isScreenOn)
        val blendedRate = when {
            slopeRate != null && slopeRate > 0.0 -> slopeRate
            blended != null && blended > 0.0 -> blended
            stateRate != null && stateRate > 0.0 -> stateRate
            else -> null
        }
        return blendedRate
    }

    // Returns hours as active, standby and mixed, and a missing rate borrows the other one.
    // Example: 2000 mAh with 400 mAh/h on, 100 off and a 0.25 ratio gives 5 h, 20 h, and a mixed
    // rate of 175, about 11.4 h. Zero rates give infinity.
    private fun computeTimeEstimate(
        remainingMah: Double,
        screenOnRate: Double?,
        screenOffRate: Double?,
        screenOnRatio: Double
    ): Triple<Float, Float, Float>? {
        val onRate = screenOnRate ?: screenOffRate ?: return null
        val offRate = screenOffRate ?: screenOnRate ?: return null

        val active = if (onRate > 0.0) remainingMah / onRate else Double.POSITIVE_INFINITY
        val standby = if (offRate > 0.0) remainingMah / offRate else Double.POSITIVE_INFINITY
        val mixedRate = onRate * screenOnRatio + (1.0 - screenOnRatio) * offRate
        val mixed = if (mixedRate > 0.0) remainingMah / mixedRate else Double.POSITIVE_INFINITY
        return Triple(
            active.toFloat().coerceAtLeast(0f),
            standby.toFloat().coerceAtLeast(0f),
            mixed.toFloat().coerceAtLeast(0f)
        )
    }

    // Example: an OS estimate of 10 h and a calculation of 11 h differ by 10%, giving 10.5 h; a
    // calculation of 15 h differs by 50%, giving 11.5 h. Infinite, NaN or non-positive calculated
    // hours are dropped, and whichever side exists alone is returned.
    private fun computeBlendedTimeRemainingHours(mixedHours: Float?, systemEstimateMs: Long?): Float? {
        val osHours = if (systemEstimateMs != null && systemEstimateMs > 0L) {
            systemEstimateMs / 3_600_000f
        } else {
            null
        }
        val calcHours = mixedHours?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0f }

        return when {
            osHours != null && calcHours != null -> {
                val diffPct = abs(calcHours - osHours) / max(osHours, 0.1f)
                val blended = if (diffPct <= 0.2f) {
                    (osHours + calcHours) / 2f
                } else {
                    // If estimates diverge more than 20%, trust the OS (70/30)
                    (osHours * 0.7f) + (calcHours * 0.3f)
                }
                blended.coerceAtLeast(0f)
            }
            osHours == null -> calcHours
            else -> osHours
        }
    }

    // Once a value exists, it queries at most every 15 minutes and returns the cached value in
    // between. Until then, every call queries again. When several providers answer, the last
    // positive one wins. Exceptions are swallowed per URI, and without a new result the cached
    // value is returned.
    private fun readSystemEstimateMs(): Long? {
        if (systemEstimateDisabled) return lastSystemEstimateMs
        val now = System.currentTimeMillis()
        if (lastSystemEstimateMs != null && now - lastSystemEstimateRead < 15 * 60 * 1000L) {
            return lastSystemEstimateMs
        }

        val resolver = appContext.contentResolver ?: return lastSystemEstimateMs
        val uris = resolveEstimateUris()
        if (uris.isEmpty()) return lastSystemEstimateMs
        var result: Long? = null
        for (uri in uris) {
            runCatching {
                if (uri.authority == null) return@runCatching // skip URIs without an authority
                val cursor = resolver.query(uri, arrayOf("battery_estimate"), null, null, null)
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        val idx = c.getColumnIndex("battery_estimate")
                        if (idx >= 0) {
                            val value = c.getLong(idx)
                            if (value > 0L) result = value
                        }
                    }
                }
            }
        }

        lastSystemEstimateRead = now
        result?.let { lastSystemEstimateMs = it }
        return result ?: lastSystemEstimateMs
    }

    // Resolved once per instance. If no listed authority maps to an installed provider, OS
    // estimates are disabled for this instance.
    private fun resolveEstimateUris(): List<Uri> {
        availableEstimateUris?.let { return it }
        val pm = appContext.packageManager
        val resolved = OS_ESTIMATE_URIS.mapNotNull { raw ->
            val uri = Uri.parse(raw)
            val authority = uri.authority ?: return@mapNotNull null
            val provider = pm.resolveContentProvider(authority, 0)
            if (provider != null) uri else null
        }
        if (resolved.isEmpty()) {
            systemEstimateDisabled = true
        }
        availableEstimateUris = resolved
        return resolved
    }

    // While Charging, it starts a session if needed and integrates current. Otherwise a running
    // session ends when the previous broadcast was Charging or the status is Full.
    private fun handleChargingSession(
        status: BatteryChargeStatus,
        levelPercent: Int,
        chargeCounterMah: Float?,
        alignedChargeCurrentMa: Float?,
        now: Long
    ) {
        if (status == BatteryChargeStatus.Charging) {
            if (chargeSessionStartTime == null) {
                startChargeSession(levelPercent, chargeCounterMah, now)
            }
            accumulateChargeSession(now, alignedChargeCurrentMa)
            return
        }

        if (chargeSessionStartTime != null && lastStatus == BatteryChargeStatus.Charging) {
            finishChargeSession(levelPercent, chargeCounterMah, now)
        } else if (status == BatteryChargeStatus.Full && chargeSessionStartTime != null) {
            finishChargeSession(levelPercent, chargeCounterMah, now)
        }
    }

    private fun startChargeSession(levelPercent: Int, chargeCounterMah: Float?, now: Long) {
        chargeSessionStartLevel = levelPercent
        chargeSessionStartChargeMah = chargeCounterMah
        chargeSessionStartTime = now
        chargeSessionLastSampleMs = now
        chargeSessionAccumulatedMah = 0f
    }

    // Rectangle integration: 2000 mA over a 2 s gap adds about 1.1 mAh. The sample time always
    // advances, so gaps over two minutes, non-positive current and missing readings are skipped
    // rather than carried forward.
    private fun accumulateChargeSession(now: Long, currentMa: Float?) {
        if (chargeSessionStartTime == null) return
        val last = chargeSessionLastSampleMs
        if (last == null) {
            chargeSessionLastSampleMs = now
            return
        }
        val dtMs = now - last
        chargeSessionLastSampleMs = now
        if (dtMs <= 0L || dtMs > MAX_CHARGE_SESSION_GAP_MS || currentMa == null || currentMa <= 0f) return
        val dtHours = dtMs / 3_600_000f
        val deltaMah = currentMa * dtHours
        if (deltaMah.isInfinite() || deltaMah.isNaN() || deltaMah <= 0f) return
        chargeSessionAccumulatedMah += deltaMah
    }

    // The charge counter delta is preferred over integrated mAh. Example: 20% to 80% with 3000 mAh
    // charged gives 5000 mAh, which is clamped to 500 to 30000. Sessions under 15 points or 150
    // mAh are discarded, and the session is cleared in every case.
    private fun finishChargeSession(levelPercent: Int, chargeCounterMah: Float?, now: Long) {
        val startLevel = chargeSessionStartLevel
        val startTime = chargeSessionStartTime
        if (startLevel == null || startTime == null) {
            clearChargeSession()
            return
        }

        val chargedPercent = (levelPercent - startLevel).coerceAtLeast(0)
        val durationMs = (now - startTime).coerceAtLeast(0L)
        val chargedMahDelta = if (chargeCounterMah != null && chargeSessionStartChargeMah != null) {
            (chargeCounterMah - chargeSessionStartChargeMah!!).takeIf { it > 0f }
        } else null
        val chargedMah = chargedMahDelta ?: chargeSessionAccumulatedMah.takeIf { it > 0f }

        if (chargedPercent >= MIN_HEALTH_SESSION_PCT && chargedMah != null && chargedMah >= MIN_HEALTH_SESSION_MAH) {
            val estimate = chargedMah / (chargedPercent / 100f)
            if (!estimate.isInfinite() && !estimate.isNaN()) {
                val rounded = estimate.roundToInt().coerceIn(MIN_HEALTH_CAPACITY_MAH, MAX_HEALTH_CAPACITY_MAH)
                recordHealthSample(rounded, chargedPercent.toFloat(), chargedMah, durationMs)
            }
        }

        clearChargeSession()
    }

    private fun clearChargeSession() {
        chargeSessionStartLevel = null
        chargeSessionStartChargeMah = null
        chargeSessionStartTime = null
        chargeSessionLastSampleMs = null
        chargeSessionAccumulatedMah = 0f
    }

    // Health is computed against the design capacity known at record time and stored with the
    // entry. Non-positive optional values are stored as null.
    private fun recordHealthSample(capacityMah: Int, chargedPercent: Float?, chargedMah: Float?, sessionDurationMs: Long?) {
        if (capacityMah <= 0) return
        val healthPercent = computeHealthPercent(capacityMah, designCapacityMah)
        val entry = BatteryHealthEntry(
            timestamp = System.currentTimeMillis(),
            capacityMah = capacityMah,
            healthPercent = healthPercent,
            chargedPercent = chargedPercent?.takeIf { it > 0f },
            chargedMah = chargedMah?.takeIf { it > 0f },
            sessionDurationMs = sessionDurationMs?.takeIf { it > 0L }
        )
        healthEntries.add(entry)
        while (healthEntries.size > MAX_HEALTH_ENTRIES) {
            healthEntries.removeFirst()
        }
        persistHealthHistory()
    }

    // Replaces entries from the file, trims them to 50 and publishes them. The last entry's health
    // seeds the published health. Failures are swallowed in the same way as in loadHistory.
    private fun loadHealthHistory() {
        if (!healthFile.exists()) return
        runCatching {
            val json = healthFile.readText()
            if (json.isBlank()) return
            val arr = JSONArray(json)
            healthEntries.clear()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val chargedPercent = if (obj.has("chargedPercent")) obj.optDouble("chargedPercent").toFloat() else null
                val chargedMah = if (obj.has("chargedMah")) obj.optDouble("chargedMah").toFloat() else null
                val durationMs = if (obj.has("durationMs")) obj.optLong("durationMs").takeIf { it > 0L } else null
                healthEntries.add(
                    BatteryHealthEntry(
                        timestamp = obj.optLong("timestamp"),
                        capacityMah = obj.optInt("capacity"),
                        healthPercent = if (obj.has("health")) obj.optDouble("health").toFloat() else null,
                        chargedPercent = chargedPercent,
                        chargedMah = chargedMah,
                        sessionDurationMs = durationMs
                    )
                )
            }
            while (healthEntries.size > MAX_HEALTH_ENTRIES) {
                healthEntries.removeFirst()
            }
            _state.update { prev ->
                prev.copy(
                    healthHistory = healthEntries.toList(),
                    healthRecentAverage = computeHealthMovingAverage(),
                    healthTrendPerMonth = computeHealthTrendPerMonth(),
                    healthPercent = healthEntries.lastOrNull()?.healthPercent ?: prev.healthPercent
                )
            }
        }
    }

    // The sentinels written by persistSessionState (-1, NaN and 0) are read back as null.
    private fun loadSessionState() {
        val level = prefs.getInt(PREF_KEY_SESSION_LEVEL, -1).takeIf { it >= 0 }
        val charge = prefs.getFloat(PREF_KEY_SESSION_CHARGE, Float.NaN).takeIf { !it.isNaN() && !it.isInfinite() }
        val time = prefs.getLong(PREF_KEY_SESSION_TIME, 0L).takeIf { it > 0L }
        sessionStartLevel = level
        sessionStartChargeMah = charge
        sessionStartTime = time
    }

    // Null values are written as the sentinels -1, NaN and 0 that loadSessionState maps back to
    // null.
    private fun persistSessionState() {
        prefs.edit()
            .putInt(PREF_KEY_SESSION_LEVEL, sessionStartLevel ?: -1)
            .putFloat(PREF_KEY_SESSION_CHARGE, sessionStartChargeMah ?: Float.NaN)
            .putLong(PREF_KEY_SESSION_TIME, sessionStartTime ?: 0L)
            .apply()
    }

    // Writes used percent and used mAh, with -1 and NaN for null, and rewrites the session start
    // time.
    private fun persistSessionUsage(usedPercent: Int?, usedMah: Float?, timeOnBatteryMs: Long?) {
        prefs.edit()
            .putInt(PREF_KEY_USED_PCT, usedPercent ?: -1)
            .putFloat(PREF_KEY_USED_MAH, usedMah ?: Float.NaN)
            .putLong(PREF_KEY_SESSION_TIME, sessionStartTime ?: 0L)
            .apply()
    }

    // Removes both the session start values and the usage values.
    private fun clearSessionState() {
        prefs.edit()
            .remove(PREF_KEY_SESSION_LEVEL)
            .remove(PREF_KEY_SESSION_CHARGE)
            .remove(PREF_KEY_SESSION_TIME)
            .remove(PREF_KEY_USED_PCT)
            .remove(PREF_KEY_USED_MAH)
            .apply()
    }

    // Rewrites the whole file and ignores failures. Null fields are omitted so loading restores
    // them as null.
    private fun persistHealthHistory() {
        runCatching {
            val arr = JSONArray()
            healthEntries.forEach { entry ->
                val obj = JSONObject()
                obj.put("timestamp", entry.timestamp)
                obj.put("capacity", entry.capacityMah)
                entry.healthPercent?.let { obj.put("health", it.toDouble()) }
                entry.chargedPercent?.let { obj.put("chargedPercent", it.toDouble()) }
                entry.chargedMah?.let { obj.put("chargedMah", it.toDouble()) }
                entry.sessionDurationMs?.let { obj.put("durationMs", it) }
                arr.put(obj)
            }
            healthFile.writeText(arr.toString())
        }
    }

    // Cap on stored health entries; the oldest are dropped first.
    private companion object {
        const val MAX_HEALTH_ENTRIES = 50
    }

}
