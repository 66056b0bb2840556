package com.sr.ghostnexus.net

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Brings the background service back some time after it was stopped or killed, while the
 * background-service setting is on.
 */
object BackendWatchdog {
    private const val WORK_NAME = "backend_watchdog"
    private const val DELAY_MINUTES = 15L

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        if (!isEnabled(context)) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = OneTimeWorkRequestBuilder<RestartWorker>()
            .setInitialDelay(DELAY_MINUTES, TimeUnit.MINUTES)
            .build()
        workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    private fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("gn_prefs", Context.MODE_PRIVATE).getBoolean("bg_service_enabled", true)

    class RestartWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            if (isEnabled(applicationContext)) {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, BackendForegroundService::class.java)
                )
            }
            return Result.success()
        }
    }
}
