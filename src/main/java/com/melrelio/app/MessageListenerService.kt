package com.melrelio.app

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * Reads message notifications from messaging apps into [MessageStore], so Badde can read them
 * out, reply through their reply action and spot programs in them.
 */
class MessageListenerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        seen(sbn)?.let { MessageStore.add(it) }
    }

    /** The message [sbn] carries, or null when it is no message from a messaging app. */
    private fun seen(sbn: StatusBarNotification): SeenMessage? {
        val n = sbn.notification
        // Group summaries repeat their children; our own notifications are Badde's.
        if (sbn.packageName == packageName || n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        val app = appName(sbn.packageName, n) ?: return null
        val extras = n.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val last = style?.messages?.lastOrNull()
        // In a group chat the last message names its own sender; the title names the group.
        val sender = last?.person?.name?.toString() ?: title
        val text = (last?.text ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        if (sender.isBlank() || text.isBlank()) return null
        val conversation = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
            ?: style?.conversationTitle?.toString() ?: title
        val reply = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }
        return SeenMessage(app, sender, conversation, text, sbn.postTime, reply)
    }

    /**
     * The app's name as the user says it ("WhatsApp", "Gmail"), the labels CommandParser matches;
     * other apps count when their notification is a message or an email, under their own label.
     */
    private fun appName(pkg: String, n: Notification): String? {
        known[pkg]?.let { return it }
        val message = n.category == Notification.CATEGORY_MESSAGE || n.category == Notification.CATEGORY_EMAIL ||
            n.extras.getString(Notification.EXTRA_TEMPLATE) == Notification.MessagingStyle::class.java.name
        if (!message) return null
        return runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
            .getOrNull()
    }

    private companion object {
        /** Messaging apps by package, named as CommandParser names them. */
        val known = mapOf(
            "com.whatsapp" to "WhatsApp", "com.whatsapp.w4b" to "WhatsApp", "org.telegram.messenger" to "Telegram",
            "org.thoughtcrime.securesms" to "Signal", "com.facebook.orca" to "Messenger",
            "com.instagram.android" to "Instagram", "com.google.android.gm" to "Gmail",
            "com.google.android.apps.messaging" to "Messages", "com.samsung.android.messaging" to "Messages",
        )
    }
}
