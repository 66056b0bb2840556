package com.sr.ghostnexus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sr.ghostnexus.battery.BatteryMonitor
import com.sr.ghostnexus.battery.BatterySnapshot
import java.util.Locale

/**
 * The battery screen: a BatteryMonitor lives while it is shown, and its snapshot is drawn as the
 * screen's lines (header, subheader, vitals, current, power, rate, estimate, health, charge
 * sessions, session, tech, then the recent samples, newest first).
 */
@Composable
fun BatteryFragmentContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val monitor = remember { BatteryMonitor(context, scope) }
    DisposableEffect(monitor) {
        onDispose { monitor.dispose() }
    }
    val snapshot by monitor.state.collectAsState()
    val body = TextStyle(color = Color(0xFFF2F5F7), fontSize = 15.sp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0F14))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BasicText("Battery ${snapshot.levelPercent}%",
            style = TextStyle(color = Color(0xFF39FF14), fontSize = 26.sp, fontWeight = FontWeight.Bold))
        BasicText("${snapshot.status.label} · ${snapshot.plugged.label}",
            style = body.copy(color = Color(0xFFA7B3BF)))
        batteryLines(snapshot).forEach { BasicText(it, style = body) }
    }
}

private fun batteryLines(s: BatterySnapshot): List<String> {
    val rate = s.ratePercentPerHour?.let { String.format(Locale.US, "%+.1f %%/h", it) } ?: "--"
    val hours = s.blendedTimeRemainingHours ?: s.timeRemainingMixedHours
    return listOf(
        "Temperature ${String.format(Locale.US, "%.1f", s.temperatureC)} °C · Voltage ${s.voltageMv} mV",
        "Current: now ${milliamps(s.currentInstantMa)} · avg ${milliamps(s.currentAverageMa)}",
        "Power: now ${milliwatts(s.powerInstantMw)} · avg ${milliwatts(s.powerAverageMw)}",
        "Rate: $rate",
        "Estimate: " + (hours?.let { String.format(Locale.US, "%.1f h left", it) } ?: "--"),
        "Health: ${s.health.label}" + (s.healthPercent?.let { String.format(Locale.US, " · %.0f %%", it) } ?: "") +
            (s.capacityEstimateMah?.let { " · ~$it mAh" } ?: ""),
        "Charge sessions: ${s.healthHistory.size} · last " +
            (s.healthHistory.lastOrNull()?.let { "~${it.capacityMah} mAh" } ?: "--") +
            " · avg " + (s.healthRecentAverage?.let { String.format(Locale.US, "%.0f %%", it) } ?: "--") +
            " · trend " + (s.healthTrendPerMonth?.let { String.format(Locale.US, "%+.1f %%/month", it) } ?: "--"),
        "Since unplug: " + (s.usedPercentSinceUnplug?.let { "$it % used" } ?: "--"),
        "On battery: " + (s.timeOnBatteryMs?.let { String.format(Locale.US, "%d h %02d min", it / 3_600_000, it / 60_000 % 60) } ?: "--"),
        "Technology: ${s.technology}",
        "Recent samples:" + if (s.history.isEmpty()) " --" else "",
    ) + s.history.takeLast(5).asReversed().map {
        String.format(Locale.US, "%tT · %d %% · %s", it.timestamp, it.levelPercent, milliamps(it.currentMa))
    }
}

private fun milliamps(value: Float?): String = value?.let { String.format(Locale.US, "%.0f mA", it) } ?: "--"

private fun milliwatts(value: Float?): String = value?.let { String.format(Locale.US, "%.0f mW", it) } ?: "--"
