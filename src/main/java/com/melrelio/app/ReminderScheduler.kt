/*
 * Registers reminder alarms with AlarmManager, each behind a broadcast PendingIntent to
 * ReminderReceiver that is keyed by the reminder id. Because that intent can be rebuilt from the
 * id, the same helper serves both to set and to cancel an alarm. The stored reminders drive both
 * rescheduleAll and cancelAll. syncFromServer checks the stored list against the server list and
 * cancels stale alarms before it overwrites storage, since after the overwrite the old ids are
 * gone.
 */
package com.melrelio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZonedDateTime
import org.json.JSONObject

object ReminderScheduler {

    fun canScheduleExact(context: Context): Boolean {
        // Before Android 12, exact alarms need no special grant, so this is always true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        return alarmManager.canScheduleExactAlarms()
    }

    fun schedule(context: Context, spec: ReminderSpec, now: ZonedDateTime = ZonedDateTime.now()) {
        // An expired spec gets no new alarm, but this does not cancel any alarm already set for
        // it.
        if (spec.isExpired(now)) return
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val triggerMillis = spec.nextTrigger(now).toAlarmMillis()
        // Rebuilding the intent for the same id yields a matching PendingIntent, so this alarm
        // replaces any earlier one for that reminder instead of adding a second.
        val pending = firePendingIntent(context, spec.id)
        if (canScheduleExact(context)) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerMillis,
                pending,
            )
        } else {
            // Without exact-alarm permission, the alarm may fire anywhere in a ten-minute window,
            // so an 08:30 reminder can ring as late as 08:40.
            alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                triggerMillis,
                10 * 60_000L,
                pending,
            )
        }
    }

    fun rescheduleAll(context: Context) {
        // Registered alarms do not survive a device reboot, so the stored specs are the source for
        // setting them again.
        ReminderRepository(context).all().forEach { schedule(context, it) }
    }

    /**
     * Fires a throwaway alarm five seconds out through the same receiver
     * as real reminders.
     */
    fun sendTest(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val pending = PendingIntent.getBroadcast(
            context,
            TEST_REQUEST_CODE,
            Intent(context, ReminderReceiver::class.java).putExtra("test", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val triggerAt = System.currentTimeMillis() + 5000
        if (canScheduleExact(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        } else {
            // This fallback is inexact but still allowed to fire while the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }

    /**
     * Replaces the local reminders with the backend's list: keeps only
     * `status == "scheduled"` entries that are not expired, cancels alarms of
     * local reminders missing from that list, and schedules the rest.
     */
    fun syncFromServer(context: Context, json: JSONObject) {
        // A response without a "reminders" array throws here, before anything is cancelled or
        // stored.
        val reminders = json.getJSONArray("reminders")
        val scheduled = mutableListOf<ReminderSpec>()
        for (i in 0 until reminders.length()) {
            val entry = reminders.getJSONObject(i)
            if (entry.optString("status") != "scheduled") continue
            // An entry with a missing field, or one that fromBackend rejects, is skipped instead
            // of aborting the whole sync.
            val spec = try {
                ReminderSpec.fromBackend(
                    entry.getString("id"),
                    entry.getString("title"),
                    entry.getString("recurrence"),
                    entry.getString("scheduledTime"),
                    entry.getString("timezone"),
                )
            } catch (error: Throwable) {
                null
            } ?: continue
            scheduled.add(spec)
        }
        // Don't keep a reminder whose next trigger has already passed.
        val active = scheduled.filterNot { it.isExpired(ZonedDateTime.now()) }

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Cancel alarms of locally-known reminders that are no longer active;
        // they must not keep ringing.
        val activeIds = active.map { it.id }.toSet()
        // This must run before replaceAll, because the old ids exist only in storage. With local
        // {a, b} and active {b, c}, the alarm for a is cancelled, [b, c] is stored, and both are
        // scheduled.
        ReminderRepository(context).all()
            .filter { it.id !in activeIds }
            .forEach {
                alarmManager.cancel(firePendingIntent(context, it.id))
            }
        ReminderRepository(context).replaceAll(active)
        // Scheduling b again replaces its existing alarm rather than duplicating it.
        active.forEach { schedule(context, it) }
    }

    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val repository = ReminderRepository(context)
        // The ids come from storage, so every cancel must happen before clear() removes them.
        repository.all().forEach { alarmManager.cancel(firePendingIntent(context, it.id)) }
        repository.clear()
    }

    /** Stable per-reminder intent the AlarmManager fires; also how cancel finds it. */
    internal fun firePendingIntent(context: Context, reminderId: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            Intent(context, ReminderReceiver::class.java).putExtra("reminderId", reminderId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * A fixed request code means each new test replaces any test alarm still pending.
     */
    private const val TEST_REQUEST_CODE = 0x7E57
}
