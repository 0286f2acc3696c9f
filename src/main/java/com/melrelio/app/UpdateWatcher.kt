/*
 * Schedules a repeating broadcast alarm to UpdateCheckReceiver, and separately checks for an
 * update and posts one alert per new version code, keeping the last alerted code in shared
 * preferences.
 */
package com.melrelio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Periodic update check that notifies once per new version. */
object UpdateWatcher {

    fun schedule(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        // The fixed request code makes every schedule call reuse one PendingIntent, so the alarm
        // is replaced rather than added.
        val pi = PendingIntent.getBroadcast(
            c, 3037, Intent(c, UpdateCheckReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Every 12 hours, inexact; the first check runs after about an hour.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HALF_DAY, pi)
    }

    suspend fun checkAndNotify(c: Context) {
        // A check that throws or returns null ends here quietly.
        val info = runCatching { AppUpdater.check() }.getOrNull() ?: return
        val p = c.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)
        // With 41 stored, a check returning 41 stops here and 42 notifies; the default 0 lets any
        // positive code through.
        if (info.versionCode <= p.getInt("update_notified", 0)) return
        p.edit().putInt("update_notified", info.versionCode).apply()
        Alerts.post(
            c, "badde-updates-v2", 3038,
            "MelreLio ${info.versionName} is ready",
            (info.notes.ifBlank { "Tap to update." }),
            Intent(c, MainActivity::class.java))
    }
}
