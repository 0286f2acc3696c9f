package com.melrelio.app

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.vosk.android.SpeechService

/** The services and listeners: message notifications, phone control, the wake word, the inbox. */
class ServicesTest : AppTest() {
    private val app get() = context as Application

    /** Switches [cls] on under the system setting [key], as the user would. */
    private fun enable(key: String, cls: Class<*>) =
        Settings.Secure.putString(context.contentResolver, key, ComponentName(context, cls).flattenToString())

    private fun say(text: String) = runBlocking { Skills(context).handle(text).speak }

    private fun post(pkg: String, n: Notification) =
        Robolectric.buildService(MessageListenerService::class.java).create().get()
            .onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))

    @Test fun whatsappMessagesAreReadAndRepliedTo() {
        enable("enabled_notification_listeners", MessageListenerService::class.java)
        MessageStore.recent(now = Long.MAX_VALUE) // forgets what earlier tests left: all of it is past its day
        val replyTo = PendingIntent.getBroadcast(context, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val reply = Notification.Action.Builder(null, "Reply", replyTo).addRemoteInput(RemoteInput.Builder("text").build()).build()
        fun chat() = Notification.Builder(context, "chat")
        post("com.whatsapp", chat().setContentTitle("Sam").setContentText("Are we still on tonight?").addAction(reply).build())
        // A group chat names its sender in the message; a group summary repeats its children.
        val mum = Person.Builder().setName("Mum").build()
        post("com.whatsapp", chat().setStyle(Notification.MessagingStyle(Person.Builder().setName("Me").build())
            .setConversationTitle("Family").setGroupConversation(true).addMessage("Dinner at seven", 1L, mum)).build())
        post("com.whatsapp", chat().setContentTitle("WhatsApp").setContentText("2 new messages").setGroupSummary(true).setGroup("g").build())

        val read = say("read my whatsapp messages")
        assertTrue(read, read.startsWith("You've got 2 messages on WhatsApp from 2 people."))
        assertTrue(read, "Sam says: Are we still on tonight?." in read && "Mum says: Dinner at seven." in read)
        say("reply to sam see you at eight")
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("See you at eight", RemoteInput.getResultsFromIntent(sent)?.getCharSequence("text"))
    }

    @Test fun lockMyPhoneReachesTheControlService() {
        enable(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, BaddeControlService::class.java)
        val control = Robolectric.buildService(BaddeControlService::class.java).create()
        say("lock my phone")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val done = shadowOf(control.get()).globalActionsPerformed.toList()
        control.destroy()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), done)
    }

    @Test fun wakeServiceBringsBaddeUpOnlyForTheUsersPhrase() {
        File(WakeModel.dir(context), "am").apply { mkdirs() }.resolve("final.mdl").createNewFile()
        WakeSettings.setEnabled(context, true)
        val wake = Robolectric.buildService(WakeWordService::class.java).create().startCommand(0, 1)
        // Another phrase, the user's phrase heard too faintly for the sensitivity, then clearly.
        for ((phrase, conf, wakes) in listOf(Triple("hey there", 1.0, false), Triple("hey baddie", 0.2, false), Triple("hey baddie", 0.9, true))) {
            SpeechService.hear(phrase, conf)
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(phrase, wakes, started?.component?.className == MainActivity::class.java.name)
            if (wakes) assertEquals("badde", started.getStringExtra("open_tab"))
        }
        wake.destroy()
        // A running MainActivity starts afresh (only onCreate reads open_tab): one instance, on the Badde tab.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, context.packageManager.getActivityInfo(ComponentName(context, MainActivity::class.java), 0).launchMode)
    }

    @Test fun signedInStartRunsTheInboxListener() {
        signIn()
        backend.account("bob@example.com")
        launch()
        val prefs = context.getSharedPreferences("melrelio_prefs", 0)
        // The first poll starts from now; a message sent after it is delivered.
        until { prefs.contains("inbox_after") }
        Thread.sleep(2)
        backend.message("bob@example.com", "ann@example.com", "Lunch at noon?")
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun fromBob() = shown.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Message from Bob" }
        until { Badges.unread.intValue == 1 && fromBob() != null }
        // Its tap opens a running MainActivity afresh on the Inbox tab, never a second one on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(fromBob()!!.contentIntent).savedIntent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
