/*
 * Keeps an in-memory, process-wide list of seen messages that callers query by app or name and
 * answer through a message's reply action. add deduplicates and caps the list, recent drops
 * expired entries before filtering, and replyTarget picks the newest match that sendReply can then
 * fire. The three list methods lock on the object; the listener check and settings launch never
 * touch the list.
 */
package com.melrelio.app

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

internal object MessageStore {
    private const val TTL_MS = 24 * 60 * 60 * 1000L
    private const val MAX = 200

    private val messages = ArrayDeque<SeenMessage>()

    @Synchronized
    fun add(message: SeenMessage) {
        // A message counts as a duplicate when app, sender and text match an entry less than 60
        // seconds apart either way, e.g. at 10_000 and 65_000 ms the gap is 55_000, so the second
        // is skipped.
        if (messages.any { it.app == message.app && it.sender == message.sender && it.text == message.text && kotlin.math.abs(it.at - message.at) < 60_000 }) {
            return
        }
        messages.addLast(message)
        // Evicts oldest first, so the deque never exceeds MAX (200) entries.
        while (messages.size > MAX) {
            messages.removeFirst()
        }
    }

    @Synchronized
    fun recent(app: String? = null, from: String? = null, now: Long = System.currentTimeMillis()): List<SeenMessage> {
        // Entries older than 24 hours are removed only here, so add and replyTarget can still see
        // them until recent runs.
        messages.removeAll { now - it.at > TTL_MS }
        // Null filters match everything; from is a case-insensitive substring test on sender or
        // conversation.
        return messages.filter { m ->
            (app == null || m.app == app) &&
                (from == null || m.sender.contains(from, ignoreCase = true) || m.conversation.contains(from, ignoreCase = true))
        }
    }

    /**
     * Returns the most recently added entry with a reply action whose sender or conversation
     * contains name, ignoring case, or null if none.
     */
    @Synchronized
    fun replyTarget(name: String): SeenMessage? =
        messages.lastOrNull { it.reply != null && (it.sender.contains(name, ignoreCase = true) || it.conversation.contains(name, ignoreCase = true)) }

    fun isListenerEnabled(context: Context): Boolean {
        // The setting holds colon-separated flattened component names; if it is absent, the
        // listener counts as disabled.
        val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        return flat.split(':').mapNotNull { ComponentName.unflattenFromString(it) }.any { it.packageName == context.packageName }
    }

    fun openListenerSettings(context: Context) {
        // NEW_TASK lets this start from a context that isn't an Activity.
        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun sendReply(context: Context, target: SeenMessage, text: String): Boolean {
        val reply = target.reply ?: return false
        val inputs = reply.remoteInputs ?: return false
        val results = Bundle()
        // Puts the same text under every input's result key.
        for (input in inputs) {
            results.putCharSequence(input.resultKey, text)
        }
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RemoteInput.addResultsToIntent(inputs, intent, results)
        return try {
            reply.actionIntent.send(context, 0, intent)
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }
}
