package com.sr.ghostnexus.util

import android.content.Intent

/**
 * Hands the package installer intent to whoever can launch it for a result.
 */
interface InstallIntentLauncher {
    /**
     * Launches for a result so that the listener hears when the installer returns.
     */
    fun launchInstallIntent(intent: Intent, listener: InstallResultListener)
}
