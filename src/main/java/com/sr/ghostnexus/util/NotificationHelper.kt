package com.sr.ghostnexus.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Creates the app's notification channel, the one the background service posts to.
 */
object NotificationHelper {
    const val CHANNEL_ID = "ghostnexus_service"

    /**
     * Recreating an existing channel changes only its name, so calling this on every start keeps
     * the user's importance choice.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ghost Nexus Service", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
