package com.pelroto.vpn.account

import android.content.Context
import java.util.UUID

/**
 * Stable per-install device_id persisted in app-scoped SharedPreferences (plain,
 * non-secret): generated once and reused afterwards. Written via apply().
 */
object DeviceIdProvider {
    private const val PREFS_NAME = "saturn_device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Synchronized so two first calls in one process cannot each generate and return different
     * ids; apply() still writes to disk asynchronously.
     */
    @Synchronized
    fun getOrCreate(context: Context): String {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
