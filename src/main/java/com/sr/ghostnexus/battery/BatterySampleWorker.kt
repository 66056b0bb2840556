/*
 * Runs a short background sampling window and registers it with WorkManager under two unique
 * names. ensureScheduled enqueues a periodic request every 30 minutes and a one-time request that
 * waits until the device is charging. Both use KEEP, so repeated calls leave already-queued work
 * in place. Each run builds a BatteryMonitor on its own scope, waits six seconds, then disposes
 * the monitor and cancels the scope.
 */
package com.sr.ghostnexus.battery

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class BatterySampleWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // This scope is standalone, not a child of the worker's coroutine, so it is never
        // cancelled automatically and the finally block must cancel it.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        val monitor = BatteryMonitor(applicationContext, scope)

        // Let it collect for ~6 seconds
        try {
            // If the work is stopped, this delay throws CancellationException, so the finally
            // block still runs and success is never returned.
            delay(6_000L)
        } finally {
            // Dispose before cancelling the scope so the monitor stops cleanly while its scope is
            // still live. This also runs when the work is stopped during the window.
            monitor.dispose()
            scope.cancel()
        }
        Result.success()
    }

    companion object Scheduler {

        private const val PERIODIC_UNIQUE = "battery_periodic_sampling"
        private const val CHARGING_UNIQUE = "battery_charging_sampling"

        /**
         * Can be called repeatedly, because KEEP leaves any existing work with the same name
         * untouched.
         */
        fun ensureScheduled(context: Context) {
            schedulePeriodic(context)
            scheduleChargingSampler(context)
        }

        private fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            val request = PeriodicWorkRequestBuilder<BatterySampleWorker>(
                repeatInterval = 30,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            ).setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_UNIQUE,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** One-time work that runs only while the device is charging. */
        private fun scheduleChargingSampler(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiresCharging(true)
                .build()

            val request = OneTimeWorkRequestBuilder<BatterySampleWorker>()
                .setConstraints(constraints)
                .build()

            // Once this one-time work finishes, a later ensureScheduled call enqueues a fresh
            // charging-gated run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                CHARGING_UNIQUE,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
