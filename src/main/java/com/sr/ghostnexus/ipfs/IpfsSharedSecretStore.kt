package com.sr.ghostnexus.ipfs

import android.content.Context

/**
 * The manual override passphrase for shared encryption, kept in the app's private preferences.
 */
class IpfsSharedSecretStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val isConfigured: Boolean
        get() = getPassphraseOrNull() != null

    fun getPassphraseOrNull(): String? = prefs.getString(KEY_PASSPHRASE, null)?.trim()?.ifBlank { null }

    fun putPassphrase(passphrase: String) {
        prefs.edit().putString(KEY_PASSPHRASE, passphrase.trim()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_PASSPHRASE).apply()
    }

    private companion object {
        const val PREFS_NAME = "ipfs_shared_secret"
        const val KEY_PASSPHRASE = "passphrase"
    }
}
