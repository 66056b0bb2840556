package com.sr.ghostnexus.net

import android.content.Context
import java.util.UUID

/**
 * A random id made once per install and kept in preferences.
 */
object DeviceId {
    private const val PREFS_NAME = "gn_device"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun getOrCreate(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
