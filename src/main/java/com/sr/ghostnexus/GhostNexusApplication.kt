/*
 * Keeps process-wide foreground state by counting started activities through lifecycle callbacks,
 * and publishes it through companion accessors. At startup it stores itself as the static instance
 * and sets up the notification channel before any activity runs. The counter and the
 * configuration-change flag work together so that rotating an activity does not register as
 * leaving and re-entering the app.
 */
package com.sr.ghostnexus

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.sr.ghostnexus.util.NotificationHelper

class GhostNexusApplication : Application() {

    companion object {
        private const val TAG = "GhostNexusApplication"
        private var instance: GhostNexusApplication? = null
        private var isInForeground = false
        private var lastForegroundTime: Long = 0

        /**
         * Throws NullPointerException if called before onCreate has stored the instance.
         */
        fun getInstance(): GhostNexusApplication = instance!!

        fun isAppInForeground(): Boolean = isInForeground

        fun getLastForegroundTime(): Long = lastForegroundTime
    }

    private var activityReferences = 0
    private var isActivityChangingConfigurations = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        NotificationHelper.ensureChannel(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                activityReferences++
                if (activityReferences == 1 && !isActivityChangingConfigurations) {
                    isInForeground = true
                    lastForegroundTime = System.currentTimeMillis()
                    Log.d(TAG, "App went to foreground at $lastForegroundTime")
                }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                // Saved before the decrement, so a rotation's stop (count 1 to 0) leaves the app
                // in the foreground, and the restart after it (0 to 1) also skips refreshing the
                // foreground time.
                isActivityChangingConfigurations = activity.isChangingConfigurations
                activityReferences--
                if (activityReferences == 0 && !isActivityChangingConfigurations) {
                    isInForeground = false
                    Log.d(TAG, "App went to background")
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
