package com.melrelio.app

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Sealed, so a `when` over Command with no else branch must list every subclass; adding a case
 * here breaks each such `when` until it is handled.
 */
sealed class Command {
    data object Time : Command()
    data object Date : Command()
    data object Battery : Command()
    /** A device command: the kind of device, the action and an optional argument. */
    data class Device(val kind: String, val action: String, val arg: String? = null) : Command()
    data object NextEvent : Command()
    data object TodaysEvents : Command()
    data object MissedEvents : Command()
    data object Briefing : Command()
    data object NextReminder : Command()
    /**
     * The time is kept as an unparsed String and may be null; date defaults to null, daily to
     * false and days to empty.
     */
    data class Remind(val title: String, val time: String?, val date: LocalDate? = null, val daily: Boolean = false, val days: List<DayOfWeek> = emptyList()) : Command()
    data object Stop : Command()
    /** Rename command carrying the new name. */
    data class Rename(val name: String) : Command()
    /** Turn narration on/off; optional name filter. */
    data class Narrate(val on: Boolean, val name: String?) : Command()
    /** Read messages, optionally only from one app and/or sender. */
    data class ReadMessages(val app: String?, val from: String?) : Command()
    data object MissedCalls : Command()
    /** Reply to a recipient with the given text. */
    data class Reply(val to: String, val text: String) : Command()
    /** List the scheduled updates. */
    data object ListUpdates : Command()
    data class CancelUpdates(val topic: String?) : Command()
    /** A phone UI action (back, recents, lock, screenshot). */
    data class Phone(val action: PhoneAction) : Command()
    /** News on a topic. */
    data class News(val topic: String) : Command()
    /** Schedule a news update on a topic at a time, optionally on weekdays only. */
    data class ScheduleNews(val topic: String, val time: String, val weekdays: Boolean) : Command()
    data class ScheduleBreaking(val topic: String) : Command()

    /**
     * A plain enum nested here, not a Command subclass, so it adds no case to a `when` over
     * Command.
     */
    enum class PhoneAction { Back, Recents, Lock, Screenshot }
    /** Play a YouTube search query. */
    data class PlayYouTube(val query: String) : Command()
    data class OpenApp(val name: String) : Command()
    data class Call(val name: String) : Command()
    /**
     * Any Int is accepted here; hour and minute get no range check in this class.
     */
    data class SetAlarm(val hour: Int, val minute: Int) : Command()
    data class SetTimer(val seconds: Int) : Command()
    data object Help : Command()
    /** Pause media playback. */
    data object PauseMedia : Command()
    /** Close an app by name, or without a name. */
    data class CloseApp(val name: String?) : Command()
    data class Tell(val rest: String) : Command()
    data class CancelReminder(val query: String?) : Command()
    data object BaddeInbox : Command()
    /** Programs found in messages. */
    data object ProgramsInMessages : Command()
    /** Add a program to the calendar. */
    data object AddProgramToCalendar : Command()
    data class Unknown(val text: String) : Command()
}
