package com.calleno.app.data

import android.content.Context

/**
 * The signed-in session and notification bookkeeping, kept in SharedPreferences so they survive a
 * restart.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("calleno_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var readReceiptsEnabled: Boolean
        get() = prefs.getBoolean("read_receipts", true)
        set(value) = prefs.edit().putBoolean("read_receipts", value).apply()

    // Each entry is stored as "id\nsignature".
    var notifiedSignatures: Map<String, String>
        get() = prefs.getStringSet("notified", emptySet()).orEmpty().associate { it.substringBefore('\n') to it.substringAfter('\n') }
        set(value) = prefs.edit().putStringSet("notified", value.map { "${it.key}\n${it.value}" }.toSet()).apply()

    var notificationsPrimed: Boolean
        get() = prefs.getBoolean("notifications_primed", false)
        set(value) = prefs.edit().putBoolean("notifications_primed", value).apply()

    fun clear() = prefs.edit().clear().apply()
}
