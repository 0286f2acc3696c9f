package com.melrelio.app

import com.melrelio.app.Command.*
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Turns a typed or spoken request into the [Command] that [Skills.handle] answers.
 *
 * Case, commas, end punctuation, "please" and a leading wake phrase ("hey Badde", "ok Jarvis",
 * "Jarvis,") don't change the result, but a reply's message keeps the user's own wording. The
 * families below are tried in order and the first that fits wins; anything else is
 * [Command.Unknown] carrying the original text, for the chat.
 */
object CommandParser {

    /** "hey Badde", "ok <name>", "badde" or any "<name>," said before the request. */
    private val wake = Regex("""^(?:(?:hey|ok|okay|hi|hello) [\w'-]+|(?:badde|baddie)\b|[\w'-]+(?=,))[,!.]* ?""")
    private val greeting = Regex("""^(?:hey|ok|okay|hi|hello)[,!.]* """)
    private val polite = Regex("""^(?:(?:please|can you|could you|would you|will you) )+""")

    /** Spoken numbers for durations: digits, "a"/"an", "half an" and the common words. */
    private val numbers = "zero one two three four five six seven eight nine ten eleven twelve".split(" ")
        .withIndex().associate { it.value to it.index.toDouble() } +
        mapOf("a" to 1.0, "an" to 1.0, "half a" to .5, "half an" to .5, "fifteen" to 15.0, "twenty" to 20.0,
            "thirty" to 30.0, "forty" to 40.0, "forty-five" to 45.0, "fifty" to 50.0, "ninety" to 90.0)
    private val NUM = """\d+(?:\.\d+)?|""" + numbers.keys.sortedByDescending { it.length }.joinToString("|")
    private const val UNIT = """hours?|hrs?|minutes?|mins?|seconds?|secs?"""
    private val DURATION = "(?:$NUM) (?:$UNIT)(?:(?: and)? (?:$NUM) (?:$UNIT))*"
    private const val DAY = """(?:mon|tues|wednes|thurs|fri|satur|sun)days?"""

    /** The opening of "let me know finance news every morning" and its kin. */
    private const val INTRO = """(?:let me know|send me|give me|tell me|get me|update me|keep me (?:posted|updated)|i want|i'd like)(?: about| on)?(?: the| some)?"""

    /** Words that name no topic or reminder: "stop the daily updates" cancels the latest one. */
    private val vague = setOf("", "scheduled", "daily", "morning", "breaking", "news", "all", "last", "latest")

    /** App labels as MessageStore records them, by the words that name them. */
    private val apps = listOf(
        "whats ?app" to "WhatsApp", "telegram" to "Telegram", "signal" to "Signal", "messenger" to "Messenger",
        "instagram" to "Instagram", "g?mail|e-?mails?" to "Gmail", "sms" to "Messages",
    ).map { (words, label) -> Regex("""\b(?:$words)\b""") to label }

    /** Device actions by their words, checked in this order once the "my PC" part is removed. */
    private val deviceActions = listOf(
        "unlock" to """\bunlock\b""", "lock" to """\block\b""", "shutdown" to """\bshut ?down\b|\b(?:turn|power|switch) off\b""",
        "reboot" to """\breboot\b""", "restart" to """\brestart\b""",
        "users" to """\b(?:users?|who(?:'s| is)?|how many|devices|people|connected)\b""",
        "status" to """\b(?:status|online|up|running|check|how(?:'s| is)|is on)\b""", "start" to """\bstart\b""",
    ).map { (action, words) -> Regex(words) to action }

    /** A time of day: "at 5", "5:30", "7 pm", "at 6 in the evening"; checked further in [clock]. */
    private val clockAt = Regex("""\b((?:at|by|for) )?(\d{1,2})(?:[:.](\d{2})| (\d{2})\b)?( ?[ap]m\b| o'clock\b)?(?: (in the morning|in the afternoon|in the evening|at night|tonight))?""")
    private val noon = Regex("""\b(?:at )?(noon|midday|midnight)\b""")
    private val partOfDay = Regex("""\b(?:this |in the |every |each )?(morning|afternoon|evening|night)\b|\btonight\b""")
    private val partTimes = mapOf("morning" to 7, "afternoon" to 14, "evening" to 18, "night" to 21, "tonight" to 21)

    private fun rule(pattern: String, make: (MatchResult) -> Command?) = Regex(pattern) to make

    private val rules: List<Pair<Regex, (MatchResult) -> Command?>> = listOf(
        // -- Small talk and the clock --
        rule("""^(?:(?:ok(?:ay)? )?stop(?: it| talking| that)?|wait|shut up|be quiet|quiet|hush|silence|never ?mind|cancel|enough|that's (?:all|enough))$""") { Stop },
        rule("""^(?:help|what can you do|what can i (?:say|ask(?: you)?)|what do you do|how do i use (?:you|this)|what are your (?:skills|commands)|commands)$""") { Help },
        rule("""^(?:what(?:'s| is) the time|what time is it|tell me the time|(?:the )?time|do you have the time)(?: now| right now)?$""") { Time },
        rule("""^(?:what(?:'s| is) (?:the |today's )?date|what day is (?:it|today)|what's today|today's date|(?:the )?date|tell me the date)(?: today)?$""") { Date },
        rule("""\bbattery\b|\bhow (?:much )?charged\b""") { Battery },
        // -- Calendar and calls --
        rule("""^(?:what did i miss|what have i missed|(?:did|have) i missed? anything|anything i missed|catch me up|brief me|give me (?:a |the |my )?(?:briefing|catch-?up|rundown|summary)|(?:my |the )?(?:daily |morning )?briefing|what's new)(?: today| this morning)?$""") { Briefing },
        rule("""\bmissed (?:any )?(?:phone )?calls?\b|\bmiss any calls\b|^who (?:called|rang|tried to call)\b|^(?:did|has) anyone (?:call|ring|phone)""") { MissedCalls },
        rule("""\b(?:missed|miss any|past) (?:calendar )?(?:events?|meetings?|appointments?)\b|^what (?:events?|meetings?|appointments?) did i miss""") { MissedEvents },
        rule("""^(?:(?:what(?:'s| is)|when(?:'s| is))(?: my| the)? next (?:event|meeting|appointment)|what(?:'s| is) (?:next|coming up)|next (?:event|meeting|appointment))(?: on my (?:calendar|schedule|agenda))?$""") { NextEvent },
        rule("""^(?:(?:what(?:'s| is) on|what do i have|what have i got|what are my plans)(?: on)?(?: my (?:calendar|schedule|agenda))?|(?:(?:what(?:'s| is)|show me|read|check) )?(?:my |today's |the )?(?:calendar|schedule|agenda|events))(?: for| on)?(?: today)?$""") { TodaysEvents },
        // -- Badde friends --
        rule("""^(?:(?:turn|switch|put|set) (on|off) narrat\w*(?: mode)?|(?:(?:turn|switch|put|set) )?narrat\w*(?: mode)? (on|off)|(start|stop) narrating|narrate)(?:(?: with| for| from)? (.+))?$""") { m ->
            val (on, on2, startStop, who) = m.destructured
            Narrate((on + on2).ifEmpty { if (startStop == "stop") "off" else "on" } == "on", who.ifEmpty { null })
        },
        rule("""^(?:call yourself|your (?:new )?name is(?: now)?|i(?:'ll| will| want to) call you|change your name to|rename yourself(?: to)?|from now on (?:you're|you are|your name is|i'll call you)|be called) (.+)$""") { m ->
            Rename(m.groupValues[1].split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } })
        },
        // -- Updates --
        rule("""^(?:$INTRO|alert me|notify me|ping me|warn me)(?: about| on| of| when there's| if there's)?(?: any| the)?(?: (.+?))? breaking news(?: alerts?)?(?: (?:on|about|for|in|from|regarding) (.+))?$""") { m ->
            m.groupValues[2].ifEmpty { m.groupValues[1] }.ifEmpty { null }?.let { ScheduleBreaking(it) }
        },
        rule("""^$INTRO (?:news (?:about|on|from|for) (.+?)|(.+?) news)(?: updates?)? ((?:every|each|daily|on weekdays|weekdays)\b.*)$""") { m ->
            val (about, topic, tail) = m.destructured
            // No time said: "every morning" is 07:00, as the Settings page's "Every morning" sets.
            ScheduleNews(about.ifEmpty { topic }, hhmm(clock(tail)?.second ?: partTime(tail) ?: LocalTime.of(7, 0)), "weekday" in tail)
        },
        rule("""^(?:stop|cancel|delete|remove|end|turn off|unsubscribe(?: me)? from|no more)(?: sending me)?(?: all)?(?: the| my| those| these)?(?: (.+?))? (?:news|updates?|alerts?|news updates|news alerts|breaking news)(?: (?:about|on|for) (.+))?$""") { m ->
            CancelUpdates(m.groupValues[2].ifEmpty { m.groupValues[1] }.takeUnless { it in vague })
        },
        rule("""^(?:(?:list|show|read|what are|tell me)(?: me)?(?: all)?(?: of)?(?: my| the)? (?:scheduled )?(?:news )?(?:updates|subscriptions)|what (?:scheduled )?(?:news )?(?:updates|subscriptions) (?:do i have|am i getting|are (?:scheduled|running|on))|what are you running(?: for me)?|(?:my )?(?:scheduled )?updates)$""") { ListUpdates },
        rule("""^(?:(?:what(?:'s| is)|give me|tell me|get me|read me|show me|any) )?(?:the |latest |top )*(?:(?!play |watch |listen )(.+?) )?(?:news|headlines)(?: (?:about|on|for|from|in|regarding) (.+?))?(?: today| now)?$""") { m ->
            News(m.groupValues[2].ifEmpty { m.groupValues[1] }.ifEmpty { "top stories" })
        },
        // -- Reminders, alarms and timers --
        rule("""^(?:(?:cancel|delete|remove|clear|forget|drop)(?: the| my| that| this)*(?: (.+?))? reminders?(?: (?:about|to|for|called) (.+))?|(?:don't|do not) remind me(?: to| about)? (.+))$""") { m ->
            val (named, about, dont) = m.destructured
            CancelReminder(dont.ifEmpty { about }.ifEmpty { named }.takeUnless { it in vague })
        },
        rule("""^(?:(?:what(?:'s| is)|when(?:'s| is)|tell me)(?: my| the)? next (?:reminder|routine|one)|next (?:reminder|routine))$""") { NextReminder },
        rule("""^(?:remind me|set (?:a |me a )?reminder|add (?:a )?reminder|create (?:a )?reminder)\b ?(.*)$""") { remind(it.groupValues[1]) },
        rule("""^(?:set (?:an |the |my |a )?alarm|wake me(?: up)?|alarm)(?: for| at)? (.+)$""") { m ->
            clock("at ${m.groupValues[1]}")?.second?.let { SetAlarm(it.hour, it.minute) }
        },
        rule("""^(?:(?:set|start)(?: a| an| the)? (?:timer|countdown)(?: for)?|(?:timer|countdown)(?: for)?) (.+)$|^(?:set|start) (?:a |an )?(.+?) timer$""") { m ->
            seconds(m.groupValues[1].ifEmpty { m.groupValues[2] }).takeIf { it > 0 }?.let { SetTimer(it.toInt()) }
        },
        // -- Messages --
        rule("""^(?:add|put|save)(?: it| that| this| the (?:first )?(?:one|program|programme|event))?(?: to| in| on| into)(?: my| the)? calendar$""") { AddProgramToCalendar },
        rule("""\b(?:programs?|programmes?|invit(?:ation|e)s?|events?)\b.*\b(?:messages?|chats?|whatsapp|texts?|groups?)\b|^(?:any|find|spot|what|check for|are there any) (?:new )?(?:programs?|programmes?|invit(?:ation|e)s?)\b""") { ProgramsInMessages },
        rule("""\bbadde\b.*\b(?:inbox|messages?)\b|^(?:(?:open|check|read|show)(?: me)? )?(?:my |the )?inbox$|\bmessages? from (?:my )?(?:badde )?friends\b""") { BaddeInbox },
        rule("""^(?:reply|respond|answer|write back)(?: back)?(?: to)? (.+?) (?:saying|that|with|and say) (.+)$|^(?:reply|respond|write back)(?: back)?(?: to)? (\S+) (.+)$""") { m ->
            val (to, text, to2, text2) = m.destructured
            Reply(to.ifEmpty { to2 }, text.ifEmpty { text2 })
        },
        rule("""^what (?:did|has) (.+?) (?:say|said|send|sent|write|written)(?: on \S+)?$|^(?:read|check|show|get|open|any|do i have|have i got|did i get|are there|what are|what's|new|unread)\b.*\b(?:messages?|texts?|e-?mails?|mail|chats?|dms?|sms)\b.*$""") { m ->
            val from = m.groupValues[1].ifEmpty { Regex("""\bfrom (.+?)(?: (?:on|in) \S+)?$""").find(m.value)?.groupValues?.get(1) }
            ReadMessages(apps.firstOrNull { it.first.containsMatchIn(m.value) }?.second, from)
        },
        rule("""^(?:tell|message|text|send (?:a )?message to) (?!me\b|us\b|yourself\b)(.+)$|^let (.+?) know(?: that)? (.+)$""") { m ->
            val (rest, who, what) = m.destructured
            Tell(rest.ifEmpty { "$who $what" })
        },
        rule("""^(?:call|phone|ring|dial|video call) (?!me\b|yourself\b)(.+?)(?: back| now)?$|^give (.+?) a (?:call|ring)$""") { m ->
            Call(m.groupValues[1].ifEmpty { m.groupValues[2] })
        },
        // -- Devices: "open Need for Speed on my PC", "how many users are on my router" --
        rule("""^(.*?) ?\b(?:(?:on|of|to|in|at|from) )?(?:my|the) (pc|computer|laptop|desktop|router|wi-?fi|network|car)\b ?(.*)$""") { m ->
            val (before, what, after) = m.destructured
            val kind = when (what) { "car" -> "car"; "pc", "computer", "laptop", "desktop" -> "pc"; else -> "router" }
            device(kind, "$before $after".trim())
        },
        // -- Phone control, media and apps --
        rule("""^(?:go |press |hit )?back$""") { Phone(PhoneAction.Back) },
        rule("""^(?:(?:show |open )?(?:my |the )?(?:recents|recent apps|app switcher|overview)|switch apps)$""") { Phone(PhoneAction.Recents) },
        rule("""^lock(?: the| my)?(?: phone| screen| device| it)?$""") { Phone(PhoneAction.Lock) },
        rule("""^(?:take |grab |capture )?(?:a )?screen ?shot(?: of (?:this|the screen))?$""") { Phone(PhoneAction.Screenshot) },
        rule("""^(?:pause(?: (?:the |my |this )?(?:music|song|video|playback|podcast|audio|it|this))?|stop (?:the |my |this )?(?:music|song|video|playback|playing|podcast|audio))$""") { PauseMedia },
        rule("""^(?:play|put on|listen to|i want to (?:hear|listen to|watch)|watch) (?:me )?(?:some )?(.+?)(?: (?:on|from) (?:youtube(?: music)?|spotify))?$""") { PlayYouTube(it.groupValues[1]) },
        rule("""^(?:close|quit|exit|kill|shut down)\b ?(.*)$|^(?:go|take me) (?:back )?(?:to )?(?:the |my )?home(?: screen)?$""") { m ->
            CloseApp(appName(m.groupValues[1]).takeUnless { it in setOf("", "it", "this", "that", "app", "everything") })
        },
        rule("""^(?:open|launch|start|run|go to|switch to|bring up) (.+)$""") { OpenApp(appName(it.groupValues[1])) },
    )

    fun parse(text: String): Command {
        val said = text.lowercase(Locale.ROOT).replace('’', '\'')
            .replace(Regex("""(?<![a-z])([ap])\.m\b\.?"""), "$1m")
            .replace(Regex("""\s+"""), " ").trim().trimEnd('?', '.', '!', ' ')
        // Without the wake phrase first, then without only a greeting ("ok stop"), then as said.
        return sequenceOf(wake.replaceFirst(said, ""), greeting.replaceFirst(said, ""), said)
            .firstNotNullOfOrNull { match(it) }
            ?.let { if (it is Reply) it.copy(text = asSaid(text, it.text).replaceFirstChar { c -> c.uppercase() }) else it }
            ?: Unknown(text)
    }

    /**
     * [heard], the end of [text] as the rules saw it (lowercased, without commas), in the user's own
     * case and punctuation: the message that goes to another person is theirs, not the parser's.
     */
    private fun asSaid(text: String, heard: String): String =
        Regex(heard.split(" ").joinToString("""[\s,]+""") { Regex.escape(it) } + """[.!?]*""", RegexOption.IGNORE_CASE)
            .findAll(text.replace('’', '\'')).lastOrNull()?.let { text.substring(it.range) } ?: heard

    private fun match(s: String): Command? {
        val t = s.replace(",", "").replace(polite, "").removeSuffix(" please").trim()
        if (t.isEmpty()) return null
        for ((re, make) in rules) re.find(t)?.let { m -> make(m)?.let { return it } }
        return null
    }

    /** What an app is called once "the", "my" and "app" are dropped: "the YouTube app" is "youtube". */
    private fun appName(s: String) = s.removePrefix("the ").removePrefix("my ").removeSuffix(" app").trim()

    /** "HH:mm", as Skills and the server read a local time. */
    private fun hhmm(t: LocalTime) = t.truncatedTo(ChronoUnit.MINUTES).toString()

    /** The default time for "morning", "evening", "tonight" and the like in [s]. */
    private fun partTime(s: String): LocalTime? =
        partOfDay.find(s)?.let { m -> partTimes[m.groupValues[1].ifEmpty { m.value }]?.let { LocalTime.of(it, 0) } }

    /** Total seconds of "5 minutes", "an hour and 30 minutes", "half an hour". */
    private fun seconds(s: String): Long = Regex("""\b($NUM) ($UNIT)\b""").findAll(s).sumOf { m ->
        val (n, unit) = m.destructured
        (n.toDoubleOrNull() ?: numbers.getValue(n)) * when (unit[0]) { 'h' -> 3600; 'm' -> 60; else -> 1 }
    }.toLong()

    /**
     * The first time of day in [s] and where it was said. A bare number counts only after "at" or
     * "by", or with minutes, am/pm, "o'clock" or a part of the day, so "buy 2 eggs" holds none.
     */
    private fun clock(s: String): Pair<MatchResult, LocalTime>? {
        noon.find(s)?.let { return it to if (it.groupValues[1] == "midnight") LocalTime.MIDNIGHT else LocalTime.NOON }
        for (m in clockAt.findAll(s)) {
            val (at, h, colon, spaced, suffix, part) = m.destructured
            if (at !in setOf("at ", "by ") && colon.isEmpty() && suffix.isEmpty() && part.isEmpty()) continue
            var hour = h.toInt()
            val minute = colon.ifEmpty { spaced }.ifEmpty { "0" }.toInt()
            val night = part == "at night" || part == "tonight"
            if (("pm" in suffix || part == "in the afternoon" || part == "in the evening" || night && hour >= 6) && hour < 12) hour += 12
            if (("am" in suffix || part == "in the morning" || night) && hour == 12) hour = 0
            if (hour < 24 && minute < 60) return m to LocalTime.of(hour, minute)
        }
        return null
    }

    /**
     * "in 2 hours to call mum", "to call mum at 5 pm", "every monday at 6 pm to swim": the title
     * and its schedule. A one-off time gets a date, today or, once that time has gone, the next
     * day (the next week for a named weekday). Without a title or time the fields stay blank and
     * Skills asks for them.
     */
    private fun remind(body: String): Remind {
        val today = LocalDate.now()
        var b = body
        var time: LocalTime? = null
        var date: LocalDate? = null
        var daily = false
        var days = emptyList<DayOfWeek>()
        var step = 1L
        fun take(re: Regex, use: (MatchResult) -> Unit) = re.find(b)?.let { use(it); b = b.removeRange(it.range) }

        take(Regex("""\bin ($DURATION)\b""")) {
            val at = LocalDateTime.now().plusSeconds(seconds(it.groupValues[1]))
            time = at.toLocalTime(); date = at.toLocalDate(); step = 0 // already exact
        }
        take(Regex("""\b(?:every ?day|daily|each day|every (?:morning|afternoon|evening|night))\b""")) { daily = true }
        take(Regex("""\b(?:(?:on|every) )?week ?days?\b|\bmonday to friday\b""")) { days = DayOfWeek.entries.take(5) }
        take(Regex("""\b(every|on|next|this) ($DAY(?:(?: and| &)? $DAY)*)\b""")) { m ->
            val named = Regex(DAY).findAll(m.groupValues[2]).map { DayOfWeek.valueOf(it.value.removeSuffix("s").uppercase()) }.toList()
            // "every monday" and "on mondays" repeat; "on monday" and "next monday" are one day.
            if (m.groupValues[1] == "every" || "days" in m.value) days = named
            else {
                date = today.with(if (m.groupValues[1] == "next") TemporalAdjusters.next(named[0]) else TemporalAdjusters.nextOrSame(named[0]))
                step = 7
            }
        }
        take(Regex("""\btomorrow\b""")) { date = today.plusDays(1) }
        take(Regex("""\btoday\b""")) { date = today }
        if (time == null) clock(b)?.let { (m, t) -> time = t; b = b.removeRange(m.range) }
        take(partOfDay) {}
        val t = time ?: partTime(body)
        if (t != null && !daily && days.isEmpty()) {
            val d = date ?: today
            date = if (d == today && !t.isAfter(LocalTime.now())) d.plusDays(step) else d
        }
        val title = b.replace(Regex("""\s+"""), " ").trim()
            .replace(Regex("""^(?:(?:to|about|that|for|of|i need to|i have to|i must|i should)(?: |$))+"""), "")
            .replace(Regex("""(?: (?:to|on|at|and|for|every|by))+$"""), "")
        return Remind(title, t?.let(::hhmm), date, daily, days)
    }

    /** A device request once its "on my PC" part is taken out: the action and its argument. */
    private fun device(kind: String, rest: String): Command? {
        if (kind == "router") {
            // A router command is sent as the action itself, as the Settings page's Run sends it.
            Regex("""^(?:run|execute|send)(?: the)?(?: command)? (.+)$""").find(rest)?.let { return Device(kind, it.groupValues[1]) }
        }
        if (kind == "pc") Regex("""^(open|launch|start|run|play|go to|visit|close|quit|exit|kill) (.+)$""").find(rest)?.let { m ->
            val (verb, arg) = m.destructured
            return when {
                verb in setOf("close", "quit", "exit", "kill") -> Device(kind, "close", arg)
                Regex("""^(?:https?://)?[\w-]+(?:\.[\w-]+)+(?:/\S*)?$""").matches(arg) -> Device(kind, "url", arg)
                else -> Device(kind, "open", arg)
            }
        }
        return deviceActions.firstOrNull { it.first.containsMatchIn(rest) }?.let { Device(kind, it.second) }
    }
}
