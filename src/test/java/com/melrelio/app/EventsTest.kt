/*
 * These tests drive the app through its Compose screens and check the results in four places: the
 * reminder specs that ReminderRepository stores, alarms in Robolectric's shadow AlarmManager,
 * notifications in the shadow NotificationManager, and the check-ins in the backend's JSON state
 * for ann. Most tests sign in, launch, then click through the UI. Others call ApiClient,
 * ReminderScheduler or UpdateWatcher directly. An alarm is tied back to its reminder through the
 * "reminderId" extra on its PendingIntent. After a broadcast or a fired alarm, idle() must run so
 * that the posted work finishes before anything is asserted.
 */
package com.melrelio.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** The Events tab, the Plan screen, reminder alarms and notifications, and the update notice. */
class EventsTest : AppTest() {
    /**
     * A getter, so each use asks Robolectric for the current shadow; scheduledAlarms lists only
     * alarms that are set and not cancelled.
     */
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val titles get() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    /**
     * Read fresh on every access, so the waitUntil polls below can see check-ins as they arrive.
     */
    private val checkIns get() = backend.state("ann@example.com").getJSONArray("checkIns")

    /**
     * Reads the "reminderId" extra from the Intent saved in the alarm's PendingIntent; gives null
     * when the extra is absent.
     */
    private fun reminderOf(alarm: ScheduledAlarm) = shadowOf(alarm.operation).savedIntent.getStringExtra("reminderId")
    /**
     * Drains the main looper, so broadcast receivers and the work they post finish before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clicks [text] in a scrolled page, once it shows. */
    /** A daily 07:00 reminder made on the stand-in; its id. */
    private fun remind(token: String, title: String) = runBlocking {
        // Posts to the API directly with the sign-in token, skipping the UI; the returned
        // reminder.id is the value that alarms carry as reminderId.
        ApiClient().post("/reminders", token, JSONObject().put("title", title).put("localTime", "07:00").put("daily", true))
    }.getJSONObject("reminder").getString("id")

    @Test fun planApprovesRoutineIntoRemindersAlarmsAndEvents() {
        signIn()
        launch()
        click("Events")
        click("Plan")
        // Both day sets below are computed from today's weekday in UTC.
        val today = LocalDate.now(ZoneId.of("UTC")).dayOfWeek
        // DayOfWeek.plus wraps around the week: for example, SATURDAY plus 2 gives MONDAY.
        val day = today.plus(2)
        compose.onNodeWithText("Your goal, in your words").performTextInput("Read more books")
        compose.onNodeWithText("When are you usually free?", substring = true).performTextInput("${prettyDay(day)} at 7:30")
        // Each pass asks for a new suggestion and approves it with a different button, so two
        // reminders exist afterwards. The first pass covers only the named day; the second also
        // covers today.
        listOf("Approve and remind me" to setOf(day), "Also remind me today" to setOf(day, today)).forEach { (button, days) ->
            click("Suggest a routine")
            scrollClick(button)
            await("Approved. First reminder")
            // Taken as the reminder just approved, on the assumption that all() lists the newest
            // one last.
            val spec = ReminderRepository(context).all().last()
            assertEquals(days, spec.days)
            // single() fails unless exactly one alarm carries this reminder's id.
            val alarm = alarmManager.scheduledAlarms.single { reminderOf(it) == spec.id }
            assertEquals(spec.nextTrigger(ZonedDateTime.now()).toAlarmMillis(), alarm.triggerAtTime)
        }
        compose.onNodeWithContentDescription("Back").performClick()
        await("Events")
        // Two events, one from each approval pass.
        compose.onAllNodesWithText("Read more books").assertCountEquals(2)
    }

    @Test fun eventsCardChecksInAndShowsFollowUp() {
        remind(signIn(), "Stretch")
        launch()
        click("Events")
        click("Done")
        await("Nice work on Stretch! That's 1 done so far.")
        assertEquals("completed", checkIns.getJSONObject(0).getString("status"))
    }

    @Test fun rebootReschedulesAndFiredReminderChecksIn() {
        // Stored only locally, with the server's id, so the boot broadcast has to reschedule it
        // from the repository.
        val spec = ReminderSpec(remind(signIn(), "Stretch"), "Stretch", emptySet(), LocalTime.of(7, 0), ZoneId.of("UTC"))
        ReminderRepository(context).upsert(spec)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(spec.nextTrigger(ZonedDateTime.now()).toAlarmMillis(), alarm.triggerAtTime)
        // Sending the alarm's PendingIntent stands in for the alarm firing.
        alarm.operation!!.send()
        idle()
        val notification = notifications.single()
        assertEquals("Stretch", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Done", "Partly", "Missed"), notification.actions.map { it.title.toString() })
        // Index 2 is "Missed", matching the action order asserted just above.
        notification.actions[2].actionIntent.send()
        idle()
        // The check-in reaches the backend asynchronously, so the test polls for it instead of
        // asserting at once.
        compose.waitUntil(10_000) { checkIns.length() == 1 }
        assertEquals("missed", checkIns.getJSONObject(0).getString("status"))
        // The notification is gone once its action has been handled.
        assertEquals(emptyList<String>(), titles)
    }

    @Test fun eventsListsTheWeeksCalendarOnceAllowed() {
        // The event starts one day from now (86,400,000 ms) and lasts one hour (3,600,000 ms).
        val begin = System.currentTimeMillis() + 86_400_000L
        Rows.data["com.android.calendar"] = listOf(arrayOf("Dentist", begin, begin + 3_600_000L, 0))
        Robolectric.buildContentProvider(Rows::class.java).create("com.android.calendar")
        signIn()
        launch()
        click("Events")
        await("Allow")
        // The permission is granted before Allow is clicked, so the request that follows finds
        // READ_CALENDAR held.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        click("Allow")
        await("Dentist")
    }

    @Test fun syncDropsRemindersNoLongerScheduled() {
        val token = signIn()
        val (keep, drop) = listOf("Stretch", "Walk").map { remind(token, it) }
        runBlocking {
            // The first sync schedules both reminders. The second sync runs after the server
            // deletion and must remove "Walk" from the repository and cancel its alarm.
            ReminderScheduler.syncFromServer(context, ApiClient().get("/reminders", token))
            ApiClient().delete("/reminders/$drop", token)
            ReminderScheduler.syncFromServer(context, ApiClient().get("/reminders", token))
        }
        assertEquals(listOf(keep), ReminderRepository(context).all().map { it.id })
        assertEquals(listOf(keep), alarmManager.scheduledAlarms.map(::reminderOf))
    }

    @Test fun settingsTestReminderPostsNotification() {
        signIn()
        launch()
        openSettings()
        scrollClick("Send a test reminder")
        // The test reminder's alarm is the one whose intent has "test" set to true; sending it
        // makes it fire straight away.
        alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getBooleanExtra("test", false) }.operation!!.send()
        idle()
        assertEquals(listOf("Badde test reminder"), titles)
    }

    @Test fun newVersionNotifiesOnceAndHomeOffersIt() {
        backend.latestVersionCode = 10
        // Checks twice against the same latest version; the single title asserted below shows that
        // the second check posts nothing new.
        runBlocking { repeat(2) { UpdateWatcher.checkAndNotify(context) } }
        assertEquals(listOf("MelreLio 0.8.0 is ready"), titles)
        signIn()
        launch()
        await("Update now")
    }
}
