/*
 * Handles broadcasts for reminders. After boot it reschedules all stored reminders, and a test
 * extra posts a fixed sample notification. Otherwise it loads the reminder by id and posts it with
 * Done, Partly and Missed actions, each a broadcast to CheckInReceiver carrying the id and a
 * status. After posting, a one-off reminder is removed from the repository and a recurring one is
 * scheduled again.
 */
package com.melrelio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import java.time.ZonedDateTime

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms are lost when the phone restarts, so they are set again from the stored reminders.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) return ReminderScheduler.rescheduleAll(context)
        // The channel is set up before any notify, since from Android 8 a notification sent to a
        // missing channel is not shown.
        ensureReminderChannel(context)
        if (intent.getBooleanExtra("test", false)) {
            val notification = Notification.Builder(context, "badde-reminders-v2")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Badde test reminder")
                .setContentText("Reminders are working. This is how your routines will reach you.")
                .setAutoCancel(true).build()
            // The fixed id makes a repeated test replace the earlier one; errors from notify are
            // swallowed.
            runCatching { context.getSystemService(NotificationManager::class.java).notify(32343, notification) }
            return
        }
        // A missing id, or an id the repository does not know, ends without posting anything.
        val reminderId = intent.getStringExtra("reminderId") ?: return
        ReminderRepository(context).find(reminderId)?.let { reminder ->
            val tap = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Every reminder's tap uses request code 0, so all share one PendingIntent opening
            // MainActivity.
            val content = PendingIntent.getActivity(context, 0, tap, PendingIntent.FLAG_IMMUTABLE)
            val notification = Notification.Builder(context, "badde-reminders-v2")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(reminder.title)
                .setContentText("It's time. Did you do it?")
                .setContentIntent(content)
                .setAutoCancel(true)
                .addAction(checkInAction(context, reminderId, "completed", "Done"))
                .addAction(checkInAction(context, reminderId, "partially_completed", "Partly"))
                .addAction(checkInAction(context, reminderId, "missed", "Missed"))
                .build()
            // The id's hashCode as notification id makes a re-fired reminder replace its earlier
            // notification.
            runCatching { context.getSystemService(NotificationManager::class.java).notify(reminderId.hashCode(), notification) }
            // One-off reminders are dropped after firing; recurring ones are scheduled again.
            if (reminder.date != null) ReminderRepository(context).replaceAll(ReminderRepository(context).all().filterNot { it.id == reminder.id }) else ReminderScheduler.schedule(context, reminder, ZonedDateTime.now().plusMinutes(1))
        }
    }

    private fun checkInAction(context: Context, id: String, status: String, label: String): Notification.Action {
        val intent = Intent(context, CheckInReceiver::class.java).putExtra("reminderId", id).putExtra("status", status)
        // The request code from id plus status keeps each reminder's three actions apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a reused one.
        val pending = PendingIntent.getBroadcast(context, (id + status).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_notification), label, pending).build()
    }
}
