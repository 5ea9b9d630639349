package com.telvelin.zlinkldr

import android.content.Context

/**
 * Saved monitor state, read by MonitorService when it is created (also on a sticky restart).
 */
object PrefsHelper {

    private const val PREFS_NAME = "zlinkldr_prefs"
    private const val KEY_MONITOR_ACTIVE = "monitor_active"

    fun setMonitorActive(context: Context, active: Boolean) {
        prefs(context).edit().putBoolean(KEY_MONITOR_ACTIVE, active).apply()
    }

    fun isMonitorActive(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MONITOR_ACTIVE, false)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
