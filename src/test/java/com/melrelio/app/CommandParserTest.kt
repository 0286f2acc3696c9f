package com.melrelio.app

import com.melrelio.app.Command.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** CommandParser, one family at a time; each phrase also as "Hey Badde, " and in capitals. */
class CommandParserTest {

    private fun check(vararg cases: Pair<String, Command>) = cases.forEach { (said, expected) ->
        assertEquals(said, expected, CommandParser.parse(said))
        assertEquals(said, expected, CommandParser.parse("Hey Badde, ${said.uppercase()}"))
    }

    /** The date a one-off reminder at [t] lands on: today, or tomorrow once [t] has gone. */
    private fun next(t: LocalTime) = LocalDate.now().let { if (LocalTime.now() < t) it else it.plusDays(1) }

    @Test fun media() = check(
        "play despacito" to PlayYouTube("despacito"),
        "play some afrobeats on spotify" to PlayYouTube("afrobeats"),
        "pause the music" to PauseMedia,
        "stop the video" to PauseMedia,
    )

    @Test fun apps() = check(
        "open WhatsApp" to OpenApp("whatsapp"),
        "close the YouTube app" to CloseApp("youtube"),
        "close the app" to CloseApp(null),
        "go home" to CloseApp(null),
    )

    @Test fun phone() = check(
        "go back" to Phone(PhoneAction.Back),
        "show recent apps" to Phone(PhoneAction.Recents),
        "lock the phone" to Phone(PhoneAction.Lock),
        "take a screenshot" to Phone(PhoneAction.Screenshot),
    )

    @Test fun messages() {
        check(
            "read my WhatsApp messages from Sam" to ReadMessages("WhatsApp", "sam"),
            "check my email" to ReadMessages("Gmail", null),
            "what did Sam say?" to ReadMessages(null, "sam"),
            "any programs in my messages?" to ProgramsInMessages,
            "add it to my calendar" to AddProgramToCalendar,
        )
        // The message keeps the user's case and punctuation; only its first letter is raised.
        assertEquals(Reply("kofi", "Thanks, I’ll bring Esi and Kojo along."),
            CommandParser.parse("Hey Badde, REPLY to Kofi saying thanks, I’ll bring Esi and Kojo along."))
    }

    @Test fun baddeFriends() = check(
        "tell dad that dinner's at 7" to Tell("dad that dinner's at 7"),
        "read my Badde messages" to BaddeInbox,
        "turn on narrate mode with Sam" to Narrate(true, "sam"),
        "turn off narrate mode" to Narrate(false, null),
        "call yourself Jarvis" to Rename("Jarvis"),
    )

    @Test fun updates() = check(
        "let me know finance news every morning" to ScheduleNews("finance", "07:00", false),
        "send me football news every weekday at 6:30 pm" to ScheduleNews("football", "18:30", true),
        "alert me about breaking news on inflation" to ScheduleBreaking("inflation"),
        "stop the finance updates" to CancelUpdates("finance"),
        "stop my updates" to CancelUpdates(null),
        "what updates do I have" to ListUpdates,
        "news about Uganda" to News("uganda"),
    )

    @Test fun reminders() {
        val weekdays = DayOfWeek.entries.take(5)
        check(
            "remind me to call mum at 5 pm" to Remind("call mum", "17:00", next(LocalTime.of(17, 0))),
            "remind me to call mum" to Remind("call mum", null),
            "remind me at 5 pm" to Remind("", "17:00", next(LocalTime.of(17, 0))),
            "remind me tomorrow at 9 to pay rent" to Remind("pay rent", "09:00", LocalDate.now().plusDays(1)),
            "remind me every day at 8 am to take my pills" to Remind("take my pills", "08:00", daily = true),
            "remind me every weekday at 7 am to run" to Remind("run", "07:00", days = weekdays),
            "remind me every monday and friday at 6 pm to swim" to
                Remind("swim", "18:00", days = listOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)),
            "what's my next reminder" to NextReminder,
            "cancel the dentist reminder" to CancelReminder("dentist"),
            "cancel my reminder" to CancelReminder(null),
        )
        // A relative time is counted from now, so it may only fall on a minute boundary.
        val before = LocalDateTime.now().plusHours(2)
        val r = CommandParser.parse("Remind me in 2 hours to call mum") as Remind
        val after = LocalDateTime.now().plusHours(2)
        assertEquals("call mum", r.title)
        assertTrue(r.toString(), listOf(before, after).any { r.time == "%02d:%02d".format(it.hour, it.minute) && r.date == it.toLocalDate() })
    }

    @Test fun devices() = check(
        "open Need for Speed on my PC" to Device("pc", "open", "need for speed"),
        "open example.com on my laptop" to Device("pc", "url", "example.com"),
        "close chrome on my computer" to Device("pc", "close", "chrome"),
        "lock my pc" to Device("pc", "lock"),
        "shut down my computer" to Device("pc", "shutdown"),
        "how many users are on my router?" to Device("router", "users"),
        "what's the status of my router" to Device("router", "status"),
        "reboot the router" to Device("router", "reboot"),
        "run /interface print stats on my router" to Device("router", "/interface print stats"),
        "unlock my car" to Device("car", "unlock"),
    )

    @Test fun calendarAndCalls() = check(
        "what did I miss?" to Briefing,
        "any missed calls?" to MissedCalls,
        "did I miss any meetings" to MissedEvents,
        "what's on my calendar today" to TodaysEvents,
        "when is my next meeting" to NextEvent,
        "call mum" to Call("mum"),
    )

    @Test fun clock() {
        check(
            "what time is it" to Time,
            "what's the date today" to Date,
            "set an alarm for 6:30 p.m." to SetAlarm(18, 30),
            "wake me up at 7" to SetAlarm(7, 0),
            "set a timer for 1 hour and 30 minutes" to SetTimer(5400),
            "set a 5 minute timer" to SetTimer(300),
        )
        // The user's own assistant name before a comma is a wake phrase too.
        assertEquals(Time, CommandParser.parse("Jarvis, what time is it?"))
    }

    @Test fun smallTalk() = check(
        "how much battery do I have" to Battery,
        "what can you do" to Help,
        "ok stop" to Stop,
        "never mind" to Stop,
    )

    @Test fun unknownKeepsTheText() = listOf("Tell me a joke", "hi there", "What's the weather like?", "remind").forEach {
        assertEquals(Unknown(it), CommandParser.parse(it))
    }
}
