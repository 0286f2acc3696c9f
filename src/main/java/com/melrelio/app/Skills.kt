/*
 * Turns one line of user text into a SkillReply. handle parses the text with CommandParser, stops
 * private commands while a secured device is locked, then sends each command type to one skill
 * method. Skills read on-device data (recent notifications through MessageStore, the call log,
 * contacts, calendar instances), call the server through ApiClient with the stored token, or build
 * an Intent that goes back as the reply's followUp. A data skill whose Ability is missing returns
 * a reply that names that Ability instead of failing. Programs found in messages are kept in a
 * companion field shared by every instance, so a later "add it to my calendar" uses them up one at
 * a time. Wording varies through pick, and comma adds the user's name when one is stored.
 */
package com.melrelio.app

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import com.melrelio.app.Command.*
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Device skills: music, apps, messages, phone, calendar and assistant tasks.
 *
 * Each reader/replier checks [Ability] first and, when it's missing, returns
 * a reply that carries the [Ability] needed.
 */
class Skills(
    private val context: Context,
    private val api: ApiClient = ApiClient(),
) {

    /**
     * Captured once when the object is built. Every epoch-millisecond to local-date or local-time
     * conversion below, and every "today" and "tomorrow" check, uses this zone.
     */
    private val zone: ZoneId = ZoneId.systemDefault()
    /**
     * English full weekday, day number and full month, so a date comes out as, for example,
     * "Monday 3 March". It is used for spoken dates only.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)
    /**
     * A getter with no backing field, so UserName.get runs on every read and a rename takes effect
     * on the next reply.
     */
    private val name: String get() = UserName.get(context)
    /**
     * With a stored name N this yields ", N" for use before punctuation, as in "Okay, N."; with a
     * blank name it yields "", so the sentence still reads "Okay."
     */
    private val comma: String get() = if (name.isBlank()) "" else ", $name"

    /**
     * Picks one phrasing at random so repeated answers vary. Array.random throws on an empty
     * array, and every call here passes at least two options.
     */
    private fun pick(vararg options: String): String = options.random()

    /** Run one command. [history] is used by the conversational fallback. */
    suspend fun handle(text: String, history: JSONArray = JSONArray()): SkillReply {
        // Parsing happens before the lock check because isPrivate depends on the parsed command
        // type, not on the raw text.
        val command = CommandParser.parse(text)

        // Private commands never run on a locked, secured device.
        if (command.isPrivate() && isLocked()) {
            // Returns before any skill runs, so no message, call or calendar data is read while
            // locked. needsUnlock lets the receiver of the reply know that unlocking is what is
            // wanted.
            return SkillReply(
                speak = pick(
                    "Unlock your phone first$comma and I'll tell you.",
                    "That's private, so unlock your phone and I'll read it to you.",
                ),
                needsUnlock = true,
            )
        }

        // There is no else branch, so this when has to cover every Command case to compile as an
        // expression, and adding a command type means adding a branch here.
        return when (command) {
            is PlayYouTube -> play(command.query)
            // Object commands such as PauseMedia match by equality, without "is". For Reply, a
            // null from replyOnApp means no recent sender matched, and the elvis turns that into
            // the spoken "haven't seen" answer.
            PauseMedia -> pauseMedia()
            is CloseApp -> closeApp(command.name)
            is Phone -> phone(command.action)
            is ReadMessages -> readMessages(command.app, command.from)
            is Reply -> replyOnApp(command.to, command.text)
                ?: SkillReply("I haven't seen a recent message from ${cap(command.to)} that I can reply to.")
            is Tell -> tell(command.rest)
            // BaddeInbox reads the server's unread list and is private, so the lock check above
            // already applies to it.
            BaddeInbox -> baddeInbox()
            is Narrate -> narrate(command.on, command.name)
            is Rename -> rename(command.name)
            is ScheduleNews -> scheduleNews(command.topic, command.time, command.weekdays)
            is ScheduleBreaking -> scheduleBreaking(command.topic)
            is CancelUpdates -> cancelUpdates(command.topic)
            // ListUpdates merges server tasks with local reminders. See listUpdates.
            ListUpdates -> listUpdates()
            is News -> news(command.topic)
            is Device -> device(command)
            is Remind -> remind(command)
            is CancelReminder -> cancelReminder(command.query)
            // Also refreshes lastPrograms, which AddProgramToCalendar consumes on the next line.
            ProgramsInMessages -> programs()
            // Works only after a programs or briefing run has filled lastPrograms.
            AddProgramToCalendar -> addProgram()
            // Covers the last 24 hours, counted back from now.
            MissedCalls -> missedCalls()
            // Past events are timed events that ended within the last day. All-day events are left
            // out.
            MissedEvents -> pastEvents()
            // Today runs from local midnight to the next local midnight in zone.
            TodaysEvents -> todaysEvents()
            // Looks up to seven days ahead.
            NextEvent -> nextEvent()
            // Combines calls, messages, Badde unread, programs and past events into one sentence.
            Briefing -> briefing()
            is Call -> call(command.name)
            is OpenApp -> openApp(command.name)
            is SetAlarm -> setAlarm(command.hour, command.minute)
            is SetTimer -> setTimer(command.seconds)
            // LocalTime.now is evaluated once per option before pick runs, so both strings are
            // built and one is spoken.
            Time -> SkillReply(
                pick("It's ${HumanTime.say(LocalTime.now(zone))}.", "Right now it's ${HumanTime.say(LocalTime.now(zone))}.")
            )
            // Uses dayFmt, so the reply reads, for example, "Today is Friday 14 June."
            Date -> SkillReply("Today is ${LocalDate.now(zone).format(dayFmt)}.")
            // Level and charging state come from BatteryManager. See battery.
            Battery -> battery()
            // Reads only local reminders through ReminderRepository. The server is not contacted.
            NextReminder -> nextReminder()
            // A fixed capability summary with no permission check. It ends with an example phrase
            // to try.
            Help -> SkillReply(
                "I can play music, close apps, read and reply to your WhatsApp messages, " +
                    "spot programs in them, tell you about missed calls and your calendar, " +
                    "message your Badde friends, call people, set alarms and timers, and " +
                    "keep your routines on track. Try \"what did I miss?\"",
            )
            // stopSpeaking is the only thing that sets this command apart from an ordinary
            // acknowledgement.
            Stop -> SkillReply(pick("Okay$comma.", "Sure thing.", "No problem$comma."), stopSpeaking = true)
            is Unknown -> chat(command.text, history)
        }
    }

    /** True for commands that would speak private contents aloud. */
    private fun Command.isPrivate(): Boolean = when (this) {
        is ReadMessages, is Reply, is Tell, BaddeInbox, MissedCalls, MissedEvents,
        TodaysEvents, NextEvent, Briefing, ProgramsInMessages -> true
        is Call -> true
        else -> false
    }

    /** Locked *and* secure: a swipe-to-unlock screen protects nothing. */
    private fun isLocked(): Boolean {
        // KeyguardManager is fetched on each call, so the state is current at the moment of the
        // command.
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // Both must hold. A shown but unsecured keyguard (swipe or none) counts as unlocked, so
        // private commands still run there.
        return keyguard.isKeyguardLocked && keyguard.isDeviceSecure
    }

    // -- Media ---------------------------------------------------------------

    /**
     * Open the exact video in the YouTube app when the server finds one;
     * otherwise fall back to a player's search.
     */
    private suspend fun play(query: String): SkillReply {
        // 1. Exact match via the server's YouTube lookup.
        val token = TokenStore(context).token()
        // Any throwable, whether a network error, a server error or a response without a "video"
        // object, becomes null. The search then falls back to the on-device player paths below.
        val video = try {
            api.get("/integrations/youtube/search?q=${java.net.URLEncoder.encode(query, "UTF-8")}", token)
                .getJSONObject("video")
        } catch (_: Throwable) {
            null
        }
        // A non-null video means the server found an exact match, and that path returns before any
        // fallback is tried.
        if (video != null) {
            // getString throws if videoId is missing. This happens outside the try above, so that
            // exception is not caught here.
            val id = video.getString("videoId")
            // The vnd.youtube scheme targets the installed YouTube app directly.
            val direct = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$id"))
            // Without an app that resolves the vnd.youtube URI, the same id opens as a watch URL
            // in whatever handles https links.
            val intent = if (canOpen(direct)) direct
            else Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id"))
            // The title is read twice, once per phrasing, although only one phrasing is spoken.
            return SkillReply(
                pick(
                    "Here's ${video.getString("title")}. Enjoy$comma!",
                    "Playing ${video.getString("title")} on YouTube.",
                ),
                followUp = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // 2. Fallbacks: play-from-search in a music app, the YouTube app's
        //    search, then the browser.
        // Preference order is YouTube Music, then YouTube, then Spotify. The first app that can
        // resolve play-from-search wins.
        for (pkg in listOf(YT_MUSIC, YOUTUBE, SPOTIFY)) {
            // Play-from-search asks the named app to search and start playback itself. The
            // wildcard item focus leaves the media type open rather than limiting it to artist,
            // album or song.
            val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .setPackage(pkg)
                .putExtra(SearchManager.QUERY, query)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // canOpen checks that the package is installed and handles this action. A missing or
            // unsupported app is skipped, and the loop moves to the next one.
            if (canOpen(intent)) {
                // Turns the package constant back into a spoken app name. Any package other than
                // the two named ones is YouTube, which is the only other entry in the list.
                val app = when (pkg) {
                    YT_MUSIC -> "YouTube Music"
                    SPOTIFY -> "Spotify"
                    else -> "YouTube"
                }
                // The same intent that passed canOpen is returned, so the reply never points at an
                // app that was not found.
                return SkillReply(
                    pick(
                        "Playing $query on $app. Enjoy$comma!",
                        "Here you go, $query on $app.",
                    ),
                    followUp = intent,
                )
            }
        }
        // This is reached only when no player accepted play-from-search. It tries an in-app
        // YouTube search, which shows results and does not play anything.
        val searchApp = Intent(Intent.ACTION_SEARCH)
            .setPackage(YOUTUBE)
            .putExtra(SearchManager.QUERY, query)
        // The browser URL is the last resort. The query is URL-encoded, so "lo fi beats" becomes
        // "lo+fi+beats".
        val opened = if (canOpen(searchApp)) searchApp
        else Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.youtube.com/results?search_query=${java.net.URLEncoder.encode(query, "UTF-8")}"))
        // This wording asks the user to pick a result, because neither fallback starts playback.
        return SkillReply(
            "Here's YouTube for $query. Tap the one you want.",
            followUp = opened.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Both pauseMedia and closeApp look up AudioManager for the playing state.
     */
    private fun pauseMedia(): SkillReply {
        val audio = context.getSystemService(AudioManager::class.java)
        // Checking isMusicActive first avoids sending a pause key when nothing is playing and
        // gives a clearer answer.
        if (!audio.isMusicActive) return SkillReply("Nothing's playing right now.")
        // The key goes to whichever app currently receives media buttons, not to a chosen app.
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        return SkillReply(pick("Paused.", "Okay, I've paused it."))
    }

    /**
     * Simulates one hardware media key press for the active media session.
     */
    private fun sendMediaKey(keyCode: Int) {
        val audio = context.getSystemService(AudioManager::class.java)
        // uptimeMillis is the time base KeyEvent expects for its down and event times.
        val now = SystemClock.uptimeMillis()
        // A press needs ACTION_DOWN followed by ACTION_UP. Without the up event a receiver may
        // treat the key as still held.
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        // The up event uses the same timestamps and a repeat count of 0, so the press counts as a
        // single tap.
        audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /**
     * A null name means "close" with no target, which just goes to the home screen.
     */
    private fun closeApp(appName: String?): SkillReply {
        // The home intent goes back as followUp on both the named and the unnamed path.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Nothing is paused or killed on this path.
        if (appName == null) return SkillReply("Back to your home screen.", followUp = home)
        // findApp returns (label, packageName). The label is spoken and the package is passed to
        // killBackgroundProcesses.
        val match = findApp(appName)
            ?: return SkillReply("I couldn't find an app called $appName on your phone.")
        // Pause whatever is playing before closing the app.
        if (context.getSystemService(AudioManager::class.java).isMusicActive) {
            // Pausing first stops the audio right away instead of waiting for the delayed kill.
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        }
        // killBackgroundProcesses affects only processes in the background, so the 1.5 s delay
        // leaves time for the home screen in followUp to move the app out of the foreground.
        Handler(Looper.getMainLooper()).postDelayed({
            // runCatching swallows any failure of the kill, such as a missing permission, and the
            // spoken reply still says the app was closed.
            runCatching { context.getSystemService(ActivityManager::class.java).killBackgroundProcesses(match.second) }
        }, 1500)
        // The home intent is returned even though the kill runs later on the main looper.
        return SkillReply(pick("Done$comma, I've closed ${match.first}.", "${match.first} is closed."), followUp = home)
    }

    // -- Phone control (accessibility) ----------------------------------------

    private fun phone(action: PhoneAction): SkillReply {
        // Every phone action needs the accessibility service. Without it the reply carries
        // Ability.Control, and openAbilitySettings maps that to the accessibility settings screen.
        if (!BaddeControlService.enabled(context)) {
            return SkillReply(
                "For that I need Phone control. Tap the button, then switch on " +
                    "MelreLio under Accessibility.",
                abilityNeeded = Ability.Control,
            )
        }
        // Maps each PhoneAction to a global action code. Back and Recents use the platform
        // constants, and Lock and Screenshot use codes from BaddeControlService.
        val perform = when (action) {
            // The when has no else, so a new PhoneAction will not compile until it gets a code
            // here.
            PhoneAction.Back -> GLOBAL_ACTION_BACK
            PhoneAction.Recents -> GLOBAL_ACTION_RECENTS
            PhoneAction.Lock -> BaddeControlService.LOCK
            PhoneAction.Screenshot -> BaddeControlService.SCREENSHOT
        }
        // A negative code marks an action that is unavailable here. The reply then says so and
        // nothing is posted.
        if (perform < 0) {
            return SkillReply("Your Android version doesn't support that one.")
        }
        // Performed after a short delay.
        Handler(Looper.getMainLooper()).postDelayed({ BaddeControlService.perform(perform) }, 700)
        // The action is posted to run 700 ms later on the main thread, so this reply returns
        // before the back, lock or screenshot happens. stopSpeaking is set on it.
        return SkillReply(pick("Done.", "On it."), followUp = null, stopSpeaking = true)
    }

    // -- Messages ------------------------------------------------------------

    private fun readMessages(app: String?, from: String?): SkillReply {
        // Messages come from posted notifications, which need notification-listener access, so
        // there is nothing to read without it.
        if (!Ability.Notifications.granted(context)) {
            return SkillReply(
                "To read your messages I need notification access. Tap Allow, then switch on MelreLio.",
                abilityNeeded = Ability.Notifications,
            )
        }
        // Builds, for example, " on WhatsApp" when an app was named, or "" for all apps. The same
        // suffix is reused in the empty and intro texts.
        val scope = app?.let { " on $it" } ?: ""
        // Null app and null sender mean no filter on that field.
        val messages = MessageStore.recent(app, from)
        // With a sender named, the empty reply names them, capitalised by cap. Otherwise one of
        // two all-clear phrasings is picked.
        if (messages.isEmpty()) {
            return SkillReply(
                if (from != null) "Nothing from ${cap(from)}$scope yet today."
                else pick("No new messages$scope$comma. All quiet!", "You're all caught up$scope$comma."),
            )
        }
        // Messages are grouped per sender, and the groups are ordered by
        // MessageLatestDescendingComparator. take(3) below reads the first three groups in that
        // order.
        val bySender = messages.groupBy { it.sender }.entries
            .sortedWith(MessageLatestDescendingComparator())
        // Gmail notifications are emails, so the noun changes only for that app name.
        val noun = if (app == "Gmail") "email" else "message"
        // total counts messages and people counts distinct senders. With 4 messages from 2 senders
        // the intro reads "You've got 4 messages ... from 2 people."
        val total = messages.size
        val people = bySender.size
        // The intro is dropped when a single sender was asked for, because the detail already
        // names them.
        val intro = if (from != null) "" else
            "You've got $total $noun${if (total == 1) "" else "s"}$scope from $people ${if (people == 1) "person" else "people"}. "
        // Speaks at most three senders, each by their newest message (max by at). Text is cut to
        // 120 characters to keep long messages short.
        val detail = bySender.take(3).joinToString(" ") { (sender, msgs) ->
            val latest = msgs.maxBy { it.at }
            // One message gives "X says"; three give "X sent 3, the latest says".
            val count = if (msgs.size > 1) "$sender sent ${msgs.size}, the latest says" else "$sender says"
            // The app is named per sender only when the user did not restrict to one app, since
            // that app is otherwise already in the intro.
            val where = if (app == null) " on ${latest.app}" else ""
            "$count$where: ${latest.text.take(120)}."
        }
        // With 5 senders this adds " And 2 more.", covering those beyond the three spoken.
        val rest = if (people > 3) " And ${people - 3} more." else ""
        return SkillReply(intro + detail + rest)
    }

    /**
     * Returns null only when no recent sender matches [to]. A permission or send failure still
     * returns a reply. tell depends on that difference when it tries several name splits.
     */
    private fun replyOnApp(to: String, text: String): SkillReply? {
        // The permission reply is non-null, so in tell's loop it ends the search on the first try.
        if (!Ability.Notifications.granted(context)) {
            return SkillReply(
                "To reply I need notification access. Tap Allow, then switch on MelreLio.",
                abilityNeeded = Ability.Notifications,
            )
        }
        // replyTarget picks a recent notification from [to] that can be replied to. Nothing
        // matching gives null, and the caller phrases the "not found" answer.
        val target = MessageStore.replyTarget(to) ?: return null
        // sendReply reports success as a Boolean. On false the user is pointed to the app itself.
        val sent = MessageStore.sendReply(context, target, text)
        // target.app names the app the reply would have gone through.
        if (!sent) return SkillReply("I couldn't send that. Please reply from ${target.app}.")
        return SkillReply(pick("Sent to ${target.sender} on ${target.app}.", "Done! ${target.sender} has it on ${target.app}."))
    }

    // -- Badde messaging -----------------------------------------------------

    private suspend fun tell(rest: String): SkillReply {
        // A Badde message needs a signed-in token. The recent-chat fallback below is not tried
        // when signed out.
        val token = TokenStore(context).token()
            ?: return SkillReply("Please sign in to MelreLio first.")
        // Try the cached roster, then a fresh fetch, then a reply in a recent chat.
        val match = Friends.match(context, rest)
            ?: runCatching { Friends.refresh(context, api) }.getOrNull()
                ?.let { Friends.match(context, rest) }
        // match is null when neither the cached nor the refreshed roster matched, or when the
        // refresh threw.
        if (match == null) {
            // Not a Badde friend: try it as "<name> <message>" in a recent chat.
            val parts = rest.split(" ")
            // Tries the longest name first, up to three words. With rest "anna marie see you soon"
            // it tries "anna marie see" / "you soon", then "anna marie" / "see you soon", then
            // "anna" / "marie see you soon". A one-word rest makes the range empty, so no try is
            // made.
            for (nameWords in minOf(3, parts.size - 1) downTo 1) {
                // The candidate name is the first nameWords words.
                val name = parts.take(nameWords).joinToString(" ")
                // The body is the remaining words, which is never empty because nameWords is at
                // most size minus 1.
                val body = parts.drop(nameWords).joinToString(" ")
                // A non-null reply is either a send result or the permission prompt. Either one
                // ends the loop.
                val reply = replyOnApp(name, body)
                // The first split that finds a reply target wins, and shorter names are not tried
                // after it.
                if (reply != null) return reply
            }
            // Only the first word is named, since no split identified the full name.
            return SkillReply(
                "I couldn't find ${cap(parts.first())} among your Badde friends or recent chats. Add them under People.",
            )
        }
        // Friends.match gives the friend and the rest of the text after their name as the message.
        val (friend, rawMessage) = match
        // "tell X" with nothing after the name asks for the message instead of sending an empty
        // one.
        if (rawMessage.isBlank()) return SkillReply("What would you like me to tell ${friend.name}?")

        // Only the first character is upper-cased. The rest keeps the user's casing.
        val message = rawMessage.replaceFirstChar { it.uppercase() }
        // An ApiException from this post is not caught in this method, so it propagates out of
        // handle.
        api.post("/messages", token, JSONObject().put("to", friend.userId).put("text", message))
        // The success wording is picked only after the post returns without throwing.
        return SkillReply(
            pick(
                "Done$comma! I've sent that to ${friend.name}.",
                "Message delivered to ${friend.name}'s Badde.",
                "Sent! ${friend.name} will hear from me.",
            ),
        )
    }

    /**
     * The sign-in check comes first, so no request is sent without a token.
     */
    private suspend fun baddeInbox(): SkillReply {
        val token = TokenStore(context).token() ?: return SkillReply("Please sign in to MelreLio first.")
        // The server filters to unread. getJSONArray throws if the response has no messages array.
        val list = api.get("/messages?unread=true", token).getJSONArray("messages")
        // An empty array returns before anything is marked read.
        if (list.length() == 0) {
            return SkillReply(pick("No new messages from your Badde friends$comma.", "Your inbox is empty$comma."))
        }

        // Converts the JSONArray into a Kotlin list so takeLast can be used.
        val messages = (0 until list.length()).map { list.getJSONObject(it) }
        // Collects the ids of the spoken messages only. It is filled as a side effect of the map
        // below.
        val ids = JSONArray()
        // Only the last five are spoken and marked read. With 8 unread the reply says "8 new
        // messages", reads five, and the other three stay unread on the server.
        val spoken = messages.takeLast(5).map { m ->
            ids.put(m.getString("id"))
            // "Someone" is used only when there is no from object.
            val from = m.optJSONObject("from")?.optString("name") ?: "Someone"
            "$from says: ${m.getString("body")}"
        }
        // Marking read is best-effort.
        runCatching { api.post("/messages/read", token, JSONObject().put("ids", ids)) }
        // The count uses the full list length, not the five that were spoken.
        return SkillReply(
            "You have ${list.length()} new message${if (list.length() == 1) "" else "s"}. " +
                spoken.joinToString(". ") + ".",
        )
    }

    /**
     * [on] turns narrate mode on or off. [who] is optional when there is exactly one accepted
     * friend.
     */
    private suspend fun narrate(on: Boolean, who: String?): SkillReply {
        // The token is needed for the patch below and is checked before any roster work.
        val token = TokenStore(context).token() ?: return SkillReply("Please sign in to MelreLio first.")
        // A failed refresh falls back to the cached roster, so narrate still works offline up to
        // the patch. Only friends with status "accepted" are kept.
        val friends = runCatching { Friends.refresh(context, api) }
            .getOrElse { Friends.cached(context) }
            .filter { it.status == "accepted" }
        // A spoken name goes through Friends.match, and the friend part of its result is kept.
        // With no name, a single accepted friend is chosen automatically.
        val friend = when {
            who != null -> Friends.match(context, who)?.first
            // Two or more accepted friends with no name leave the choice open, and the user is
            // asked "With who?".
            friends.size == 1 -> friends.first()
            else -> null
        }
        // The two prompts differ by whether the accepted list is empty. With a named friend that
        // did not match, the "With who?" prompt is given.
        if (friend == null) {
            return SkillReply(
                if (friends.isEmpty()) "You don't have any Badde friends yet. Add someone under People."
                else "With who? Say \"turn on narrate mode with\" and their name.",
            )
        }

        // The server keeps narrate state per connection, so the patch uses the connectionId, not
        // the friend's userId.
        api.patchJson("/people/${friend.connectionId}/narrate", token, JSONObject().put("on", on))
        // The wording states what the on and off states change for incoming messages.
        return SkillReply(
            if (on) "Narrate mode is on with ${friend.name}. I'll read their messages out loud as they arrive."
            else "Narrate mode is off with ${friend.name}. I'll just let you know when they write.",
        )
    }

    // -- Assistant tasks (server-run skills) ----------------------------------

    /** The token, or throw: assistant skills need it. */
    private suspend fun token(): String =
        TokenStore(context).token() ?: throw ApiException(401, "Please sign in again.")

    /**
     * [time] is an "H:mm" string, for example "07:30". [weekdays] selects weekday-only over daily.
     */
    private suspend fun scheduleNews(topic: String, time: String, weekdays: Boolean): SkillReply {
        // token() throws ApiException(401) when signed out, so nothing is posted and the exception
        // leaves handle.
        val token = token()
        // The server stores and runs the task. Nothing is scheduled on the device.
        api.post(
            "/badde/tasks",
            token,
            JSONObject()
                .put("kind", "news")
                .put("topic", topic)
                .put("localTime", time)
                .put("days", if (weekdays) "weekdays" else "daily"),
        )
        // The time is parsed after the post, only for the spoken reply. "07:30" gives hour 7 and
        // minute 30, and a string without a colon throws on destructuring.
        val (hour, minute) = time.split(":").map { it.toInt() }
        // cadence is used by the first phrasing. The second builds its own "on weekdays"/"daily"
        // text.
        val cadence = if (weekdays) "every weekday" else "every day"
        // LocalTime.of throws for values out of range, such as hour 24.
        val at = LocalTime.of(hour, minute)
        // Both phrasings say the updates go to the Badde inbox, not to a notification.
        return SkillReply(
            pick(
                "Done$comma! I'll send you $topic news $cadence at ${HumanTime.say(at)}. It'll land in your Badde inbox.",
                "You got it. $topic news ${if (weekdays) "on weekdays" else "daily"} at ${HumanTime.say(at)}, in your inbox.",
            ),
        )
    }

    /**
     * The breaking-news task carries only a topic. There is no time or days, unlike scheduleNews.
     */
    private suspend fun scheduleBreaking(topic: String): SkillReply {
        // Throws ApiException(401) when signed out.
        val token = token()
        // The reply promises source links, which are expected to come from the server.
        api.post("/badde/tasks", token, JSONObject().put("kind", "breaking").put("topic", topic))
        // The reply is fixed text, with only the topic filled in.
        return SkillReply("I'll keep an eye on $topic and ping you with breaking news, with links to the source.")
    }

    /** The assistant's standing scheduled tasks. */
    private suspend fun listTasks(): List<JSONObject> {
        // Used by cancelUpdates and listUpdates, which both need the full server task list.
        val token = token()
        // Each element stays a raw JSONObject. Callers read id, description and createdAt from it.
        val list = api.get("/badde/tasks", token).getJSONArray("tasks")
        // An empty tasks array gives an empty list.
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /**
     * A null [topic] means "stop my updates" without a subject, which removes only the newest
     * task.
     */
    private suspend fun cancelUpdates(topic: String?): SkillReply {
        // The no-topic path deletes exactly one task, chosen by createdAt.
        if (topic == null) {
            // createdAt values are compared as strings, so the greatest string counts as newest. A
            // task without createdAt compares as "".
            val last = listTasks().maxByOrNull { it.optString("createdAt") }
                ?: return SkillReply("You don't have any scheduled updates.")
            // token() is called again here, so a missing token throws even after the list call
            // worked.
            api.delete("/badde/tasks?id=${last.getString("id")}", token())
            // The spoken confirmation reuses the server's description of the deleted task.
            return SkillReply("Deleted: ${last.getString("description")}.")
        }

        // Topic matching happens on the server. The topic is URL-encoded into the query string.
        val result = api.delete("/badde/tasks?topic=${java.net.URLEncoder.encode(topic, "UTF-8")}", token())
        // The server answers with the descriptions it removed. A missing array is treated like an
        // empty one.
        val deleted = result.optJSONArray("deleted")
        // Nothing deleted gives a "no such updates" reply that names the topic.
        if (deleted == null || deleted.length() == 0) {
            return SkillReply("You don't have any $topic updates.")
        }
        // Joins every deleted description, for example "tech news daily, tech breaking news".
        val names = (0 until deleted.length()).joinToString(", ") { deleted.getString(it) }
        // All deleted items are named in a single sentence.
        return SkillReply("Done$comma. I've stopped: $names.")
    }

    /**
     * Merges server tasks and local reminders into one spoken list.
     */
    private suspend fun listUpdates(): SkillReply {
        // Server descriptions come first, then each non-expired local reminder as "title
        // (recurrence label)".
        val items = listTasks().map { it.getString("description") } +
            ReminderRepository(context).all()
                .filter { !it.isExpired(ZonedDateTime.now(zone)) }
                .map { "${it.title} (${it.recurrenceLabel()})" }
        // Only when both sources are empty does the reply suggest an example phrase.
        if (items.isEmpty()) {
            return SkillReply("You don't have any scheduled updates or reminders yet. Try \"let me know finance news every morning\".")
        }
        // Items are separated by semicolons, since descriptions may contain commas.
        return SkillReply(
            "Here's what I'm running for you: ${items.joinToString("; ")}. " +
                "Say \"stop the ... updates\" to remove one.",
        )
    }

    /** Answered live rather than saved. */
    private suspend fun news(topic: String): SkillReply {
        // Fetches news once for this request. Nothing is scheduled.
        val token = token()
        // A POST is used, with the topic in the body.
        val items = api.post("/badde/news", token, JSONObject().put("topic", topic))
            .getJSONArray("items")
        // No items gives a "couldn't find" reply for the topic.
        if (items.length() == 0) {
            return SkillReply("I couldn't find recent news on $topic.")
        }
        // At most three headlines are spoken, and fewer if fewer came back.
        val top = (0 until minOf(3, items.length())).map { items.getJSONObject(it) }
        // getString throws if an item lacks title or source.
        val spoken = top.joinToString(" ") { "${it.getString("title")}, from ${it.getString("source")}." }
        // The links are said to be in the Badde inbox. This method only speaks titles and sources.
        return SkillReply("Here's the latest on $topic. $spoken The links are in your Badde inbox.")
    }

    /** Pull the reminders from the server into the local scheduler. */
    private suspend fun syncReminders(token: String) {
        // Any failure of the fetch or the local scheduling is swallowed, so remind and
        // cancelReminder still answer after their own server call worked.
        runCatching {
            // Server reminders are passed to ReminderScheduler, which updates what is scheduled on
            // the device.
            ReminderScheduler.syncFromServer(context, api.get("/reminders", token))
        }
        // Bumped even when the sync failed, so anything watching remindersVersion reloads
        // regardless.
        Badges.remindersVersion.intValue++
    }

    /**
     * Asks for missing details one at a time, title first, before anything is sent.
     */
    private suspend fun remind(c: Remind): SkillReply {
        // A blank title returns a prompt with an example and sends nothing.
        if (c.title.isBlank()) {
            return SkillReply(
                "Sure. What should I remind you about? Say something like " +
                    "\"remind me in 2 hours to call mum\".",
            )
        }
        // With a title but no time, the prompt repeats the title back inside an example.
        val time = c.time ?: return SkillReply(
            "Sure. When should I remind you to ${c.title}? Say it with a time, " +
                "like \"remind me to ${c.title} at 5 pm\".",
        )
        // Throws ApiException(401) when signed out, before any request.
        val token = token()
        // The title is capitalised for storage. The spoken reply below uses the user's original
        // c.title.
        val title = c.title.replaceFirstChar { it.uppercase() }
        // localTime is sent as the "H:mm" string from the command.
        val body = JSONObject().put("title", title).put("localTime", time)
        // Exactly one of three shapes is sent: daily, a weekday list, or a single date.
        when {
            // daily wins over any days listed.
            c.daily -> body.put("daily", true)
            // Day names are sent title-cased, so DayOfWeek.MONDAY becomes "Monday".
            c.days.isNotEmpty() -> body.put(
                "daysOfWeek",
                JSONArray(c.days.map { it.name.lowercase().replaceFirstChar { ch -> ch.uppercase() } }),
            )
            else -> body.put("date", c.date.toString())
        }
        // Creates the reminder on the server first.
        api.post("/reminders", token, body)
        // Then pulls all reminders back into the local scheduler, so the new one is scheduled on
        // the device too.
        syncReminders(token)

        // Parsed only for speech. "17:00" gives 17 and 0.
        val (hour, minute) = time.split(":").map { it.toInt() }
        val spoken = HumanTime.say(LocalTime.of(hour, minute))
        // The first matching case wins, and daily is checked first.
        val whenText = when {
            c.daily -> "every day at $spoken"
            // Five days with neither Saturday nor Sunday are read as "every weekday" instead of
            // listing five names.
            c.days.size == 5 && DayOfWeek.SATURDAY !in c.days && DayOfWeek.SUNDAY !in c.days -> "every weekday at $spoken"
            // Other day sets are listed, for example "every Monday and Thursday at ...".
            c.days.isNotEmpty() ->
                "every ${c.days.joinToString(" and ") { it.name.lowercase().replaceFirstChar { ch -> ch.uppercase() } }} at $spoken"
            // One-off reminders on today or tomorrow are spoken relative to the current date in
            // zone.
            c.date == LocalDate.now(zone) -> "today at $spoken"
            // "tomorrow" uses the same date comparison, one day ahead.
            c.date == LocalDate.now(zone).plusDays(1) -> "tomorrow at $spoken"
            else -> "on ${c.date!!.format(dayFmt)} at $spoken"
        }
        // Both phrasings use the lower-case c.title inside the sentence.
        return SkillReply(
            pick(
                "Got it$comma. I'll remind you to ${c.title} $whenText.",
                "Done! Reminder set to ${c.title}, $whenText.",
            ),
        )
    }

    /**
     * A null [query] deletes the newest active reminder.
     */
    private suspend fun cancelReminder(query: String?): SkillReply {
        // Throws ApiException(401) when signed out.
        val token = token()
        // Reads the server list directly, not the local repository.
        val reminders = api.get("/reminders", token).getJSONArray("reminders")
        // Active means status "scheduled" with a non-null next trigger. Finished or paused
        // reminders cannot be deleted by voice here.
        val active = (0 until reminders.length()).map { reminders.getJSONObject(it) }
            .filter { it.optString("status") == "scheduled" && !it.isNull("next") }
        // A name matches by case-insensitive substring, and the first match in server order wins.
        val target = when {
            // "call" would match both "Call mum" and "Recall the order", and whichever comes first
            // is deleted.
            query != null -> active.firstOrNull {
                it.optString("title").contains(query, ignoreCase = true)
            }
            // No name given: the most recent voice reminder, else the most
            // recently created reminder of any kind.
            else -> active.filter { it.optString("source") == "voice" }
                .maxByOrNull { it.optString("createdAt") }
                ?: active.maxByOrNull { it.optString("createdAt") }
        } ?: return SkillReply(
            if (query != null) "I couldn't find a reminder about $query."
            else "You don't have any reminders to delete.",
        )

        // Deletes by id on the server, then syncs so the local schedule drops it too.
        api.delete("/reminders/${target.getString("id")}", token)
        // syncReminders swallows its own failures, so the reply below is spoken even if the local
        // update failed.
        syncReminders(token)
        // Names the deleted reminder so the user can tell the right one went.
        return SkillReply("Deleted your reminder: ${target.getString("title")}.")
    }

    /**
     * [c] carries kind, action and an optional argument for a registered device.
     */
    private suspend fun device(c: Device): SkillReply {
        // Throws ApiException(401) when signed out.
        val token = token()
        // The device list is fetched on every command.
        val devices = api.get("/devices", token).getJSONArray("devices")
        // Converts the array for firstOrNull below.
        val devs = (0 until devices.length()).map { devices.getJSONObject(it) }
        // The first device of the requested kind is used, so with two PCs the first in server
        // order gets the command.
        val device = devs.firstOrNull { it.getString("kind") == c.kind }
            ?: return SkillReply(
                when (c.kind) {
                    "pc" -> "You haven't added a PC yet. Go to Settings, then Devices, and add one."
                    "router" -> "You haven't added a router yet. Go to Settings, then Devices, and add one."
                    "car" -> "I can't control cars yet. That needs your car maker's app or a " +
                        "connected-car kit, and it's on the Devices roadmap."
                    else -> "You haven't added a car yet. Go to Settings, then Devices, and add one."
                },
            )

        // The id addresses the device in the commands URL and in the confirmation intent.
        val id = device.getString("id")
        // This local name shadows the user-name property inside this method.
        val name = device.getString("name")

        // Destructive actions need a fingerprint or PIN confirmation first.
        if (c.action in setOf("reboot", "shutdown", "restart")) {
            // Builds, for example, "reboot Office PC" for the confirmation screen.
            val label = "${c.action} $name"
            // Destructive actions are not sent from here. The request goes to ConfirmActivity as
            // followUp, with the id, action and label.
            return SkillReply(
                "That's a big one, so please confirm with your fingerprint or PIN.",
                followUp = ConfirmActivity.intent(context, id, c.action, label),
            )
        }

        // args holds only what the action needs and stays empty for others.
        val args = JSONObject()
        // open and close name an app. A missing argument is sent as "".
        if (c.action == "open" || c.action == "close") args.put("app", c.arg ?: "")
        if (c.action == "url") args.put(
            "url", c.arg?.let { if (it.startsWith("http")) it else "https://$it" } ?: "",
        )
        // Only ApiException is caught. Other exceptions leave this method.
        return try {
            val out = api.post(
                "/devices/$id/commands",
                token,
                JSONObject().put("action", c.action).put("args", args),
            )
            // The device's own result text is spoken, or "Done." when the response has none.
            SkillReply(out.optString("result", "Done."))
        } catch (e: ApiException) {
            // Speak the error's own message when it has one.
            SkillReply(e.message ?: "$name didn't answer.")
        }
    }

    /**
     * [newName] becomes both the assistant's name on the server and the wake phrase "Hey
     * [newName]".
     */
    private suspend fun rename(newName: String): SkillReply {
        // Renaming needs sign-in, since the name is stored on the server.
        val token = TokenStore(context).token()
            ?: return SkillReply("Please sign in to MelreLio first.")
        // Accepted names are 2 to 40 characters long. Anything shorter gets the "too short" reply,
        // anything longer the "too long" one.
        if (newName.length in 2..40) {
            // The server is updated first. If it throws, the local name and the listener stay
            // unchanged.
            api.patchJson("/me", token, JSONObject().put("assistantName", newName))
            // Stores the new name locally for the wake-word listener.
            WakeSettings.setAssistantName(context, newName)
            // Restart the listener so the new phrase is live immediately.
            WakeWordService.pause(context)
            // Resume follows the pause in the line above, so the restarted listener picks up the
            // name just stored.
            WakeWordService.resume(context)
            // The reply suggests voice training in Settings if the new phrase is not picked up.
            return SkillReply(
                "I love it! From now on I'm $newName. Just say \"Hey $newName\". " +
                    "If I don't answer at first, teach me your voice in Settings.",
            )
        }
        // "A" (length 1) is too short. "Al" (length 2) would have been accepted above.
        if (newName.length < 2) return SkillReply("That name's a bit too short. Try something longer.")
        // Only names over 40 characters reach this line.
        return SkillReply("That name's a bit too long. Try something shorter.")
    }

    // -- Programs / what's on --------------------------------------------------

    private fun programs(): SkillReply {
        // Programs are found in notification text, so the same listener access as reading messages
        // is needed.
        if (!Ability.Notifications.granted(context)) {
            return SkillReply(
                "To spot programs in your messages I need notification access. " +
                    "Tap Allow, then switch on MelreLio.",
                abilityNeeded = Ability.Notifications,
            )
        }
        // Each recent message from any app goes through ProgramDetector with that message's own
        // local date as refDate. Messages with no program give null and are dropped.
        val found = MessageStore.recent().mapNotNull { m ->
            val refDate = Instant.ofEpochMilli(m.at).atZone(zone).toLocalDate()
            ProgramDetector.find(m.text, m.sender, m.app, refDate)
        }.distinctBy { it.text }

        // Stored even when empty, which clears programs from an earlier run, so "add it"
        // afterwards gets the "ask me first" answer.
        lastPrograms = found
        // The empty check comes after the store so that an empty result still clears the old list.
        if (found.isEmpty()) {
            return SkillReply("I didn't spot any programs in today's messages.")
        }
        // At most four programs are spoken, although the count covers all of them.
        val spoken = found.take(4).joinToString("; ") { p ->
            val whenText = when {
                // A full start gives date and time. A day alone gives the date only.
                p.start != null -> " on ${p.start.toLocalDate().format(dayFmt)} at " +
                    HumanTime.say(p.start.toLocalTime(), false)
                // p.day is used only when p.start is null.
                p.day != null -> " on ${p.day.format(dayFmt)}"
                else -> ""
            }
            "${p.title} from ${p.sender}$whenText"
        }
        // The prompt refers to the first program, which addProgram takes from the head of
        // lastPrograms.
        return SkillReply(
            "I found ${found.size} program${if (found.size == 1) "" else "s"}: $spoken. " +
                "Say \"add it to my calendar\" and I'll save the first one.",
        )
    }

    /**
     * Consumes lastPrograms from the front, one program per call.
     */
    private fun addProgram(): SkillReply {
        // Empty when no programs or briefing run found anything, or when every found program has
        // been added.
        val program = lastPrograms.firstOrNull()
            ?: return SkillReply("Ask me about programs in your messages first, then I can add one.")
        // ACTION_INSERT opens the calendar app's new-event editor prefilled. The event is saved
        // only after the user confirms there.
        val insert = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, "${program.title} (from ${program.sender})")
            .putExtra(CalendarContract.Events.DESCRIPTION, program.text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without a start or a day, no time extras are set and the calendar app picks its default
        // time.
        when {
            // A timed program gets a one-hour slot.
            program.start != null -> {
                // Converts the local start to epoch milliseconds in zone.
                val start = program.start.atZone(zone).toInstant().toEpochMilli()
                insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + 60 * 60 * 1000)
            }
            // A date-only program becomes an all-day event starting at local midnight of that day.
            program.day != null -> insert.putExtra(CalendarContract.Events.ALL_DAY, true)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    program.day.atStartOfDay(zone).toInstant().toEpochMilli())
        }
        // With no calendar app, lastPrograms is left as it is, so the same program can be tried
        // again.
        if (!canOpen(insert)) {
            return SkillReply("I couldn't find a calendar app to add it to.")
        }
        // Drops the program only once an intent is ready. With three found, two remain for the
        // next "add it".
        lastPrograms = lastPrograms.drop(1)
        // The reply asks the user to tap save, since the intent opens an editor.
        return SkillReply("Here it is in your calendar. Just tap save.", followUp = insert)
    }

    // -- Calls and calendar ----------------------------------------------------

    private fun missedCalls(): SkillReply {
        // Reading the call log needs its own runtime permission, so it is checked before the
        // query.
        if (!Ability.CallLog.granted(context)) {
            return SkillReply("To check missed calls I need your call log. Tap Allow.", abilityNeeded = Ability.CallLog)
        }
        // DAY_MS back from now covers the last 24 hours, not the calendar day.
        val missed = missedCallsSince(System.currentTimeMillis() - DAY_MS)
        // No missed calls gets one of two all-clear phrasings.
        if (missed.isEmpty()) {
            return SkillReply(pick("No missed calls$comma. Nobody's chasing you!", "No missed calls in the last day$comma."))
        }
        // missedCallsSince is newest first, so the five spoken are the five most recent, each with
        // a day word when not today.
        val spoken = missed.take(5).joinToString(", ") { (who, at) ->
            "$who at ${HumanTime.say(at.toLocalTime(), false)}${dayWord(at)}"
        }
        // The count covers all rows returned (up to 50). ", and a few more" appears only beyond
        // five.
        return SkillReply(
            "You missed ${missed.size} call${if (missed.size == 1) "" else "s"}: $spoken" +
                (if (missed.size > 5) ", and a few more" else "") +
                ". Want me to call anyone back?",
        )
    }

    /** Name (or number) and time of calls missed since [since]. */
    private fun missedCallsSince(since: Long): List<Pair<String, ZonedDateTime>> {
        // Any failure, such as a revoked permission, gives an empty list instead of an exception.
        return runCatching {
            // Filters to missed calls after [since] and sorts newest first. Both values are passed
            // as selection arguments.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} > ?",
                arrayOf(CallLog.Calls.MISSED_TYPE.toString(), since.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                buildList {
                    // Stops at 50 rows, so a very long log does not produce an unbounded list.
                    while (cursor.moveToNext() && size < 50) {
                        // Uses the cached contact name, else the number, else "an unknown number".
                        // Blank values count as missing.
                        val who = cursor.getString(0)?.takeIf { it.isNotBlank() }
                            ?: cursor.getString(1)?.takeIf { it.isNotBlank() }
                            ?: "an unknown number"
                        // The call's epoch-millisecond date becomes a time in zone, for dayWord
                        // and spoken times.
                        add(who to Instant.ofEpochMilli(cursor.getLong(2)).atZone(zone))
                    }
                }
            } ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /**
     * [who] is the name as spoken. findContact searches contacts with it.
     */
    private fun call(who: String): SkillReply {
        // Contacts permission is needed to look up the number.
        if (!Ability.Contacts.granted(context)) {
            return SkillReply("To call your contacts I need access to them. Tap Allow.", abilityNeeded = Ability.Contacts)
        }
        // No contact gives a reply that names [who], capitalised by cap.
        val (display, number) = findContact(who)
            ?: return SkillReply("I couldn't find ${cap(who)} in your contacts.")
        // With CALL_PHONE granted the call starts right away. Without it the dialer opens with the
        // number filled in and the user presses call.
        val canDirect = context.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        // The number is URI-encoded so characters such as # or spaces survive inside the tel URI.
        val intent = Intent(if (canDirect) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The reply says "Calling" on both paths, including when only the dialer opens.
        return SkillReply("Calling $display.", followUp = intent)
    }

    /** (name, number) of the best contact match. */
    private fun findContact(who: String): Pair<String, String>? =
        runCatching {
            // The phone filter URI matches contacts by name. Results are ordered so the user's
            // default number comes first, then the most-contacted.
            val cursor = context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(who)),
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC, " +
                    "${ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED} DESC",
            )
            // use closes the cursor. A null cursor or no rows gives null.
            cursor?.use {
                // Only the first row is taken: (display name, number).
                if (it.moveToFirst()) it.getString(0) to it.getString(1) else null
            }
        }.getOrNull()

    /** Calendar events overlapping [fromMs, toMs), earliest first. */
    fun events(fromMs: Long, toMs: Long): List<Event> {
        // Any failure, such as a missing calendar permission, gives an empty list.
        return runCatching {
            // Instances expands recurring events into separate occurrences that overlap the range.
            CalendarContract.Instances.query(
                context.contentResolver,
                arrayOf(
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                ),
                fromMs,
                toMs,
            )?.use { c ->
                buildList {
                    // Reads every row. Unlike the call log there is no cap.
                    while (c.moveToNext()) {
                        // Each row becomes an Event with times in zone.
                        add(
                            Event(
                                title = c.getString(0)?.takeIf { it.isNotBlank() } ?: "Untitled event",
                                start = Instant.ofEpochMilli(c.getLong(1)).atZone(zone),
                                end = Instant.ofEpochMilli(c.getLong(2)).atZone(zone),
                                allDay = c.getInt(3) == 1,
                            ),
                        )
                    }
                }.sortedWith(SkillsEventsComparator())
            } ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /**
     * Shared by the three calendar skills, and carries Ability.Calendar for the settings screen.
     */
    private fun calendarDenied() = SkillReply(
        "To check your calendar I need access to it. Tap Allow.",
        abilityNeeded = Ability.Calendar,
    )

    /**
     * Formats "Title at <time>" plus a day word, for example "Dentist at 3 pm tomorrow".
     */
    private fun at(e: Event) = "${e.title} at ${HumanTime.say(e.start.toLocalTime(), false)}${dayWord(e.start)}"

    /**
     * Past means a timed event that ended within the last 24 hours.
     */
    private fun pastEvents(): SkillReply {
        // The permission is checked before events is called, which would otherwise return empty
        // and look like a free calendar.
        if (!Ability.Calendar.granted(context)) return calendarDenied()
        // now is read once, so the query window and the end filter use the same instant.
        val now = System.currentTimeMillis()
        // The window also catches events still in progress. The end filter drops those, and
        // all-day events are skipped.
        val past = events(now - DAY_MS, now).filter { !it.allDay && it.end.toInstant().toEpochMilli() <= now }
        // With nothing found the reply says so for the last day.
        if (past.isEmpty()) return SkillReply("Nothing on your calendar went by in the last day$comma.")
        // At most five are spoken, in the order events returned them.
        return SkillReply("These went by in the last day: ${past.take(5).joinToString("; ") { at(it) }}.")
    }

    /**
     * Today is the local calendar day in zone.
     */
    private fun todaysEvents(): SkillReply {
        // Denied permission gives the shared calendar prompt.
        if (!Ability.Calendar.granted(context)) return calendarDenied()
        // Local midnight in zone starts today's window.
        val startOfDay = LocalDate.now(zone).atStartOfDay(zone)
        // plusDays(1) on a ZonedDateTime lands on the next local midnight, so a daylight-saving
        // day is still covered in full.
        val today = events(startOfDay.toInstant().toEpochMilli(), startOfDay.plusDays(1).toInstant().toEpochMilli())
        // An empty day gets one of two "clear calendar" phrasings.
        if (today.isEmpty()) {
            return SkillReply(pick("Your calendar's clear today$comma. Enjoy!", "Nothing on the calendar today$comma."))
        }
        // At most six are spoken. All-day events are read as "Title, all day" without a time.
        val spoken = today.take(6).joinToString("; ") {
            if (it.allDay) "${it.title}, all day" else at(it)
        }
        // The count covers every event found, including any beyond the six spoken.
        return SkillReply("Today you've got ${today.size} thing${if (today.size == 1) "" else "s"}: $spoken.")
    }

    /**
     * Next means the first timed event that starts at or after now within seven days.
     */
    private fun nextEvent(): SkillReply {
        // Denied permission gives the shared calendar prompt.
        if (!Ability.Calendar.granted(context)) return calendarDenied()
        // now is read once for both the window and the filter.
        val now = System.currentTimeMillis()
        // Depends on events returning its sorted order. An event already in progress is skipped
        // because its start is before now.
        val next = events(now, now + 7 * DAY_MS).firstOrNull { !it.allDay && it.start.toInstant().toEpochMilli() >= now }
            ?: return SkillReply("Nothing coming up on your calendar this week$comma.")
        // Spoken through at(), so it gets a day word when not today.
        return SkillReply("Next up is ${at(next)}.")
    }

    // -- Briefing --------------------------------------------------------------

    private suspend fun briefing(): SkillReply {
        // Each source that has data adds one phrase. They are joined into one sentence at the end.
        val parts = mutableListOf<String>()
        // Ends up as the first missing Ability in the order CallLog, Notifications, Calendar, for
        // the reply to point at.
        var needed: Ability? = null
        // One 24-hour cutoff shared by calls and past events.
        val yesterday = System.currentTimeMillis() - DAY_MS

        // Denied call log leaves calls out of the catch-up instead of failing.
        if (Ability.CallLog.granted(context)) {
            // Newest first, so missed.first() below is the latest caller.
            val missed = missedCallsSince(yesterday)
            // With call log access this always adds a phrase, even "no missed calls".
            parts += when {
                missed.isEmpty() -> "no missed calls"
                else -> "${missed.size} missed call${if (missed.size == 1) "" else "s"}, " +
                    "the latest from ${missed.first().first}"
            }
        } else {
            // Plain assignment is fine because CallLog is the first check.
            needed = Ability.CallLog
        }

        // Messages and programs both need notification access.
        if (Ability.Notifications.granted(context)) {
            // Every recent message, from all apps and senders.
            val messages = MessageStore.recent()
            // Counts distinct sender names.
            val people = messages.map { it.sender }.distinct().size
            // Like calls, this always adds a phrase when access is granted.
            parts += if (messages.isEmpty()) "no new messages"
            else "${messages.size} message${if (messages.size == 1) "" else "s"}" +
                " from $people ${if (people == 1) "person" else "people"}"
            // Same detection as programs(), with each message's own date as refDate.
            val found = messages.mapNotNull { m ->
                ProgramDetector.find(m.text, m.sender, m.app, Instant.ofEpochMilli(m.at).atZone(zone).toLocalDate())
            }.distinctBy { it.text }
            // Unlike programs(), lastPrograms is replaced only when something was found, so an
            // empty briefing keeps earlier programs for "add it".
            if (found.isNotEmpty()) {
                // The shared companion list is what addProgram reads next.
                lastPrograms = found
                // Only the count is spoken here. The titles come from asking about programs.
                parts += "${found.size} program${if (found.size == 1) "" else "s"} mentioned in your chats"
            }
        } else {
            // The elvis keeps CallLog if it was already missing, so the first missing ability
            // wins.
            needed = needed ?: Ability.Notifications
        }

        // Unread Badde messages, if signed in. Best-effort: a server error
        // just leaves them out.
        TokenStore(context).token()?.let { token ->
            runCatching { api.get("/messages?unread=true", token).getJSONArray("messages").length() }.getOrNull()
                ?.let { n ->
                    if (n > 0) parts += "$n unread Badde message${if (n == 1) "" else "s"}"
                }
        }

        // Past-event logic matches pastEvents: timed events that ended in the last day.
        if (Ability.Calendar.granted(context)) {
            // now is taken after the other sources have been read.
            val now = System.currentTimeMillis()
            // Only a count is kept. Nothing is added when it is zero.
            val past = events(yesterday, now).count { !it.allDay && it.end.toInstant().toEpochMilli() <= now }
            // The phrase appears only when at least one event went by.
            if (past > 0) parts += "$past calendar event${if (past == 1) "" else "s"} went by"
        } else {
            // As above, this keeps an ability that was missing earlier.
            needed = needed ?: Ability.Calendar
        }

        // Empty only when neither calls nor notifications were readable and no unread Badde
        // messages or past events added a phrase.
        if (parts.isEmpty()) {
            // needed points at the first missing ability.
            return SkillReply(
                "Give me access to your calls, messages and calendar$comma, " +
                    "and I'll catch you up.",
                abilityNeeded = needed,
            )
        }
        // Joins as natural English: ["no missed calls", "3 messages from 2 people", "1 calendar
        // event went by"] becomes "no missed calls, 3 messages from 2 people and 1 calendar event
        // went by".
        val spoken = if (parts.size == 1) parts.first()
        else "${parts.dropLast(1).joinToString(", ")} and ${parts.last()}"
        // needed is passed even on success, so a partial catch-up can still offer the missing
        // permission.
        return SkillReply(
            "Here's the catch-up$comma: $spoken. Ask me about any of them.",
            abilityNeeded = needed,
        )
    }

    // -- Apps, alarms, timers, device ----------------------------------------

    private fun findApp(appName: String): Pair<String, String>? {
        // Only apps with a launcher entry are candidates.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Pairs of (visible label, package). An app with several launcher activities shows up more
        // than once.
        val installed = context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.loadLabel(context.packageManager).toString() to it.activityInfo.packageName }
        // Three passes in order: exact label ignoring case, label containing the name, then name
        // containing the label. "camera app" matches the label "Camera" in the third pass. Labels
        // of three characters or fewer are excluded there so short labels don't match inside
        // unrelated phrases.
        return installed.firstOrNull { it.first.equals(appName, ignoreCase = true) }
            ?: installed.firstOrNull { it.first.contains(appName, ignoreCase = true) }
            ?: installed.firstOrNull { appName.contains(it.first, ignoreCase = true) && it.first.length > 3 }
    }

    /**
     * [appName] is matched by findApp's three passes.
     */
    private fun openApp(appName: String): SkillReply {
        // No match gives a "couldn't find" reply.
        val match = findApp(appName)
            ?: return SkillReply("I couldn't find an app called $appName.")
        // Null when the package has no launch activity, even though it was listed under the
        // launcher category.
        val launch = context.packageManager.getLaunchIntentForPackage(match.second)
        // A found launch intent is returned with NEW_TASK as followUp.
        return if (launch != null) {
            SkillReply(pick("Opening ${match.first}.", "Here's ${match.first}."), followUp = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            // The app's label is named in the failure reply.
            SkillReply("I can't open ${match.first}.")
        }
    }

    /**
     * [hour] is 0 to 23 and [minute] 0 to 59, as LocalTime.of below requires.
     */
    private fun setAlarm(hour: Int, minute: Int): SkillReply {
        // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its screen. The label
        // marks alarms made here.
        val alarm = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .putExtra(AlarmClock.EXTRA_MESSAGE, "Set by Badde")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The reply depends on canOpen, so no alarm is promised when no clock app handles the
        // action.
        if (!canOpen(alarm)) return SkillReply("Your phone's clock app doesn't accept alarms from other apps.")
        // The spoken time is built twice, once per phrasing.
        return SkillReply(
            pick(
                "Done! I'll wake you at ${HumanTime.say(LocalTime.of(hour, minute))}.",
                "Alarm set for ${HumanTime.say(LocalTime.of(hour, minute))}.",
            ),
            followUp = alarm,
        )
    }

    /**
     * [seconds] is the full timer length.
     */
    private fun setTimer(seconds: Int): SkillReply {
        // EXTRA_LENGTH is in seconds. Skip UI starts the timer without opening the clock app.
        val timer = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .putExtra(AlarmClock.EXTRA_MESSAGE, "Badde timer")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // As with alarms, the timer is reported only when some app resolves the intent.
        if (!canOpen(timer)) return SkillReply("Your phone's clock app doesn't accept timers from other apps.")
        // 3725 seconds splits into h = 1, m = 2 and s = 5, which is spoken as "1 hour 2 minutes 5
        // seconds".
        val h = seconds / 3600
        // Minutes come from the remainder after whole hours.
        val m = seconds % 3600 / 60
        // Seconds come from the remainder after whole minutes.
        val s = seconds % 60
        // Zero parts are left out, so 90 seconds is "1 minute 30 seconds". A length of 0 leaves
        // the text empty.
        val spoken = listOfNotNull(
            h.takeIf { it > 0 }?.let { "$it hour${if (it == 1) "" else "s"}" },
            m.takeIf { it > 0 }?.let { "$it minute${if (it == 1) "" else "s"}" },
            s.takeIf { it > 0 }?.let { "$it second${if (it == 1) "" else "s"}" },
        ).joinToString(" ")
        // The intent goes out as followUp, like the alarm.
        return SkillReply(
            pick("Timer's running: $spoken.", "Okay, $spoken, starting now."),
            followUp = timer,
        )
    }

    /**
     * Level and charging state come from BatteryManager. No permission is needed.
     */
    private fun battery(): SkillReply {
        // Fetched per call, so the values are current.
        val bm = context.getSystemService(BatteryManager::class.java)
        // Capacity is the charge percentage.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The charging state is read in the same call.
        val charging = bm.isCharging
        // Charging wins over level, so 10 percent while plugged in reads "and charging", not the
        // low-battery warning.
        val status = when {
            // Charging is checked first.
            charging -> " and charging"
            // 15 or below when not charging adds the low-battery advice.
            level <= 15 -> ". Time to find a charger"
            // 80 or above adds "Looking good". Between 16 and 79 nothing is added.
            level >= 80 -> ". Looking good"
            else -> ""
        }
        // 10 percent unplugged reads "You're at 10 percent. Time to find a charger."
        return SkillReply("You're at $level percent$status.")
    }

    // -- Next routine ------------------------------------------------------------

    private fun nextReminder(): SkillReply {
        // The same now is used for the expiry filter, the ordering and the day word.
        val now = ZonedDateTime.now(zone)
        // Local reminders only. Expired ones are dropped, and the one with the earliest next
        // trigger is chosen.
        val next = ReminderRepository(context).all()
            .filter { !it.isExpired(now) }
            .minByOrNull { it.nextTrigger(now).toInstant() }
            ?: return SkillReply("No routines yet$comma. Open MelreLio and let's plan one.")

        // Recomputed from the same now, so it agrees with the ordering above.
        val at = next.nextTrigger(now)
        // 0 days is today and 1 is tomorrow. Anything further is spoken as the weekday of the
        // trigger.
        val day = when (next.daysUntilNext(now)) {
            // A trigger later today reads "today".
            0L -> "today"
            // A trigger on the next day reads "tomorrow".
            1L -> "tomorrow"
            else -> at.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH))
        }
        // Title, day word and spoken time form one sentence.
        return SkillReply("Your next one is ${next.title}, $day at ${HumanTime.say(at.toLocalTime())}.")
    }

    // -- Conversation ------------------------------------------------------------

    private suspend fun chat(text: String, history: JSONArray): SkillReply {
        // The fallback for any unparsed text, which needs sign-in to reach the server.
        val token = TokenStore(context).token()
            ?: return SkillReply("Please open MelreLio and sign in first.")
        // Only ApiException is handled. Other exceptions leave handle.
        return try {
            // Sends the text plus the caller's [history], so the server can answer in context.
            val r = api.post("/assistant/chat", token, JSONObject().put("message", text).put("history", history))
            // getString throws if the response lacks "reply".
            SkillReply(r.getString("reply"))
        } catch (e: ApiException) {
            // Errors are spoken instead of thrown.
            SkillReply(
                when {
                    // An unauthorized error asks the user to sign in again. Other API errors speak
                    // their own message, or a generic line when there is none.
                    e.isUnauthorized -> "Please open MelreLio and sign in again."
                    else -> e.message ?: "I couldn't reach the server."
                },
            )
        }
    }

    // -- Helpers --------------------------------------------------------------

    private fun canOpen(intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /**
     * Capitalises each space-separated word, so "new york" becomes "New York". Other characters
     * are left as they are.
     */
    private fun cap(s: String) = s.split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    /**
     * Gives "" for today, " yesterday" or " tomorrow" for adjacent days, else " on <weekday>". The
     * leading space lets callers append it directly.
     */
    private fun dayWord(at: ZonedDateTime): String = when (at.toLocalDate()) {
        // LocalDate.now is evaluated per branch, in zone.
        LocalDate.now(zone) -> ""
        // Yesterday follows today in the branch order.
        LocalDate.now(zone).minusDays(1) -> " yesterday"
        // Tomorrow is the last named day before the weekday fallback.
        LocalDate.now(zone).plusDays(1) -> " tomorrow"
        else -> " on ${at.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH))}"
    }

    /**
     * One calendar occurrence, with times already in zone. allDay events are spoken without a
     * time.
     */
    data class Event(val title: String, val start: ZonedDateTime, val end: ZonedDateTime, val allDay: Boolean)

    /**
     * lastPrograms sits in the companion, so it is shared by every Skills instance. It is marked
     * volatile so a list written on one thread is seen on another.
     */
    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day as a fixed span, used for "last day" and
         * "next week" windows.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
        /**
         * Package names tried in play's play-from-search loop and mapped back to spoken names
         * there.
         */
        private const val YT_MUSIC = "com.google.android.apps.youtube.music"
        /**
         * YouTube is also the target of the ACTION_SEARCH fallback.
         */
        private const val YOUTUBE = "com.google.android.youtube"
        /**
         * Spotify is the last app in the play-from-search order.
         */
        private const val SPOTIFY = "com.spotify.music"

        /** Programs found by the last programs or briefing run. */
        @Volatile private var lastPrograms: List<Program> = emptyList()

        /**
         * Open the settings screen where [ability] is granted: notification
         * access and accessibility have their own screens; the rest use the
         * app's details page.
         */
        fun openAbilitySettings(context: Context, ability: Ability) {
            // Notifications and Control have their own system screens. Every other ability opens
            // this app's details page, where runtime permissions are listed.
            val intent = when (ability) {
                // The notification-listener screen is where notification access is switched on.
                Ability.Notifications -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                // Accessibility settings is where the phone-control service is enabled.
                Ability.Control -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                else -> Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
            }
            // NEW_TASK is needed because [context] may not be an Activity, and Android requires
            // that flag to start an activity from a non-Activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
