/*
 * Runs a background loop that long-polls the backend for direct messages, connection requests and
 * Badde mail, posting a notification for each and speaking some of them through one TextToSpeech
 * engine. start launches the loop on the IO dispatcher. Each pass reads a timestamp cursor from
 * shared preferences, fetches with a 25-second wait, delivers each item, moves the cursor forward
 * and updates the Badges counters on the main thread. The cursor and the seen-request ids are kept
 * in preferences, so a restart resumes where it left off. stop cancels the loop and shuts the
 * engine down.
 */
package com.melrelio.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Long-polls the backend for messages. When a message arrives it posts a
 * notification and, where allowed, the Badde speaks it.
 */
class InboxListener(private val context: Context) {

    private val api = ApiClient()
    private val prefs = context.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)
    private var tts: TextToSpeech? = null
    /**
     * Set by the engine's init callback; every speak call checks it, so nothing is queued before
     * initialization succeeds.
     */
    private var ttsReady = false
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // Guards against running two polling loops; a running loop also keeps its existing engine.
        if (job?.isActive == true) return

        tts = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            tts?.let { if (ttsReady) VoiceStyle.apply(context, it) }
        }

        job = scope.launch(Dispatchers.IO) {
            // Failure delay doubles each time up to a cap: 5s, 10s, 20s, 40s, 80s, then 120s. A
            // successful pass resets it to 5s.
            var backoffMs = 5_000L
            while (isActive) {
                // The token is re-read on every pass, so a later sign-in is picked up within the
                // 30-second wait.
                val token = TokenStore(context).token()
                if (token == null) {
                    delay(30_000)
                    continue
                }
                try {
                    // First run starts from "now", skipping older messages.
                    val after = prefs.getString("inbox_after", null)
                        ?: Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
                            .also { prefs.edit().putString("inbox_after", it).apply() }

                    // The cursor is an ISO-8601 instant, which contains colons, so it is
                    // URL-encoded before going into the query.
                    val res = api.get("/messages?wait=25&after=${URLEncoder.encode(after, "UTF-8")}", token)
                    val messages = res.getJSONArray("messages")

                    for (i in 0 until messages.length()) {
                        // Each message is delivered on its own, so one malformed message does not
                        // stop the rest or the cursor advance.
                        runCatching { deliver(messages.getJSONObject(i), token) }
                    }
                    // Advance the cursor from the newest message just seen, and have open lists reload.
                    if (messages.length() > 0) {
                        // The last array element is treated as the newest.
                        advanceCursor(messages.getJSONObject(messages.length() - 1).getString("createdAt"))
                        withContext(Dispatchers.Main) { Badges.messagesVersion.intValue++ }
                    }

                    handleRequests(res.optJSONArray("requests") ?: JSONArray())

                    // Badde-to-Badde mail.
                    val bbox = res.optJSONArray("badde") ?: JSONArray()
                    for (i in 0 until bbox.length()) runCatching { deliverBadde(bbox.getJSONObject(i)) }
                    // Badde mail shares the message cursor; advanceCursor only moves forward, so
                    // the later of the two timestamps wins.
                    if (bbox.length() > 0) advanceCursor(bbox.getJSONObject(bbox.length() - 1).getString("createdAt"))
                    val baddeUnread = res.optInt("baddeUnread", 0)
                    withContext(Dispatchers.Main) { Badges.badde.intValue = baddeUnread }

                    // Refresh the unread count.
                    refreshUnread(token)
                    backoffMs = 5_000L
                } catch (e: ApiException) {
                    // An unauthorized token waits a full minute before retrying.
                    delay(if (e.isUnauthorized) 60_000L else backoffMs)
                    backoffMs = (backoffMs * 2).coerceAtMost(120_000L)
                } catch (e: Exception) {
                    delay(backoffMs)
                    backoffMs = (backoffMs * 2).coerceAtMost(120_000L)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        tts?.shutdown()
        tts = null
    }

    /** Advance the inbox cursor to `newest` unless it is already past it. */
    private fun advanceCursor(newest: String) {
        // An unparseable timestamp is ignored. A stored cursor that fails to parse counts as
        // absent and is overwritten.
        val candidate = runCatching { Instant.parse(newest) }.getOrNull() ?: return
        val current = prefs.getString("inbox_after", null)?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (current == null || candidate.isAfter(current)) {
            prefs.edit().putString("inbox_after", newest).apply()
        }
    }

    private suspend fun deliverBadde(m: JSONObject) {
        val body = m.getString("body")
        // Only the first line of the body is spoken; the full body goes into the notification.
        val title = body.lineSequence().first()
        val tap = Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN_TAB, "badde")
        // The notification id comes from the message id, so a redelivered message replaces its
        // notification rather than adding one.
        Alerts.post(context, "badde-messages-v2", m.getString("id").hashCode(), "Badde", body, tap)

        // Badde mail is spoken only when announcements are on and the voice is idle; it has no
        // narrate override.
        if (!UserName.announcements(context) || BaddeVoice.busy) return
        val who = UserName.get(context).ifBlank { "there" }
        // With a blank user name and the title "Lunch moved.", this becomes "Hey there. Lunch
        // moved. It's in your Badde inbox."
        val spoken = "Hey $who. ${title.removeSuffix(".")}. It's in your Badde inbox."
        withContext(Dispatchers.Main) {
            if (ttsReady) tts?.speak(spoken, TextToSpeech.QUEUE_ADD, null, m.getString("id"))
        }
    }

    private suspend fun refreshUnread(token: String) {
        val unread = runCatching {
            // The unread count is the length of the returned list; on any failure the badge keeps
            // its old value.
            api.get("/messages?unread=true", token).getJSONArray("messages").length()
        }.getOrNull() ?: return
        withContext(Dispatchers.Main) { Badges.unread.intValue = unread }
    }

    private suspend fun handleRequests(requests: JSONArray) {
        // The badge counts every pending request, including ones already notified.
        withContext(Dispatchers.Main) { Badges.requests.intValue = requests.length() }
        // The returned set is copied, because sets from SharedPreferences must not be modified in
        // place.
        val seen = prefs.getStringSet("requests_seen", emptySet())!!.toMutableSet()
        for (i in 0 until requests.length()) {
            val r = requests.getJSONObject(i)
            val id = r.getString("id")
            // Each request id notifies once across polls and restarts.
            if (id in seen) continue
            seen += id
            val from = r.optJSONObject("from")?.optString("name") ?: "Someone"

            // Requests only get a notification; nothing is spoken.
            val ping = Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN_TAB, "friends")
            Alerts.post(
                context, "badde-friends-v2", id.hashCode(),
                "$from wants to connect",
                "Open MelreLio to accept, so your Baddes can pass messages.", ping,
            )
        }
        prefs.edit().putStringSet("requests_seen", seen).apply()
    }

    private suspend fun deliver(m: JSONObject, token: String) {
        val from = m.optJSONObject("from")?.optString("name") ?: "Someone"
        val body = m.getString("body")
        val who = UserName.get(context).ifBlank { "there" }

        // The notification is posted before deciding on speech, so a message still notifies when
        // nothing is spoken.
        notify(from, body)

        // Narrated messages are spoken whether or not the user enabled general
        // announcements. Nothing is spoken while BaddeVoice is busy.
        val speech = when {
            // Checked first, so a busy voice silences even narrated messages.
            BaddeVoice.busy -> null
            m.optBoolean("narrate") -> "Hey $who, $from says: $body"
            UserName.announcements(context) -> "Hey $who, I have a message for you from $from. Check your inbox."
            else -> null
        } ?: return

        withContext(Dispatchers.Main) {
            // QUEUE_ADD plays back-to-back messages in order instead of cutting the current one
            // off.
            if (ttsReady) tts?.speak(speech, TextToSpeech.QUEUE_ADD, null, m.getString("id"))
        }

        // A narrated message has been read out, so mark it read on the server. One the speech
        // engine wasn't ready to read stays unread.
        if (m.optBoolean("narrate") && ttsReady) {
            // Marking a message read is best effort; a failed post is swallowed and the message
            // stays unread on the server.
            runCatching { api.post("/messages/read", token, JSONObject().put("ids", JSONArray().put(m.getString("id")))) }
        }
    }

    private fun notify(from: String, body: String) {
        // The id comes from sender plus body, so an identical message from the same sender
        // replaces the earlier notification.
        val id = (from + body).hashCode()
        val tap = Intent(context, MainActivity::class.java).putExtra(EXTRA_OPEN_TAB, "inbox")
        Alerts.post(context, "badde-messages-v2", id, "Message from $from", body, tap)
    }

    companion object {
        /**
         * Extra key carrying the tab to open: "inbox", "friends" or "badde".
         */
        const val EXTRA_OPEN_TAB = "open_tab"
    }
}
