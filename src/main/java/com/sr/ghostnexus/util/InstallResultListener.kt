package com.sr.ghostnexus.util

/**
 * Told when the package installer has returned.
 */
interface InstallResultListener {
    /**
     * Carries no outcome; it says only that the installer has returned.
     */
    fun onInstallResult()
}
