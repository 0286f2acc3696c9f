/*
 * Scans a message for an event word plus a day or time phrase and builds a Program from them. find
 * lowercases the text once and runs the event regex first, then findDay and findTime on the same
 * text independently. findDay tries relative words, weekday names, numeric dates, day-month and
 * then month-day names, and returns on the first pattern that matches.
 */
package com.melrelio.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object ProgramDetector {
    private val eventWords = Regex(
        "\\b(meeting|meet up|meetup|wedding|introduction|kwanjula|party|birthday|church|service|mass|prayers?|fellowship|" +
            "class|lecture|exam|test|appointment|interview|program|programme|event|function|burial|funeral|vigil|" +
            "fundraiser|graduation|match|game|training|practice|rehearsal|conference|workshop|seminar|show|concert|" +
            "dinner|lunch|breakfast|date|reunion|visitation)s?\\b",
        RegexOption.IGNORE_CASE,
    )

    private val days = mapOf(
        "monday" to DayOfWeek.MONDAY,
        "tuesday" to DayOfWeek.TUESDAY,
        "wednesday" to DayOfWeek.WEDNESDAY,
        "thursday" to DayOfWeek.THURSDAY,
        "friday" to DayOfWeek.FRIDAY,
        "saturday" to DayOfWeek.SATURDAY,
        "sunday" to DayOfWeek.SUNDAY,
    )

    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    fun find(text: String, sender: String, app: String, receivedOn: LocalDate): Program? {
        val lower = text.lowercase(Locale.ROOT)
        // Only the first event word found sets the title, and plurals are kept, so the title can
        // be "Meetings".
        val event = eventWords.find(lower) ?: return null
        val day = findDay(lower, receivedOn)
        val time = findTime(lower)
        // An event word with neither a day nor a time gives no Program; a day alone gives one with
        // a null start.
        if (day == null && time == null) return null
        val title = event.value.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
            .let { if (it.length < 4) "Event" else it }
        // A time with no day is placed on receivedOn.
        return Program(title, time?.let { LocalDateTime.of(day ?: receivedOn, it) }, day, sender, app, text.trim())
    }

    private fun findDay(t: String, received: LocalDate): LocalDate? {
        // This check runs before the weekday check, so "tonight, not friday" still gives the
        // receive date.
        if (Regex("\\b(today|tonight|this (morning|afternoon|evening))\\b").containsMatchIn(t)) return received
        if (Regex("\\btomorrow\\b").containsMatchIn(t)) return received.plusDays(1)
        // Weekdays are tested in map order, Monday first, so the earliest listed name that appears
        // wins, not the first one in the text.
        days.entries.firstOrNull { Regex("\\b(next |this |on |coming )?${it.key}\\b").containsMatchIn(t) }?.let { entry ->
            val next = received.with(TemporalAdjusters.nextOrSame(entry.value))
            // nextOrSame returns the receive date when the weekday matches it; only then does
            // "next" add a week. Received on a Friday, "friday" gives that day and "next friday"
            // gives seven days later.
            return if (Regex("\\bnext ${entry.key}\\b").containsMatchIn(t) && next == received) next.plusWeeks(1) else next
        }
        // Day comes before month, so "5/6" is 5 June. An impossible match returns null without
        // trying the month-name patterns. A dotted clock time that findTime reads ("7.30 pm",
        // "at 19.30") is not a date.
        Regex("\\b(?!\\d{1,2}\\.\\d{2}\\s*(?:am|pm|a\\.m|p\\.m)|(?<=\\b(?:at|from|by)\\s{1,9})\\d{1,2}\\.\\d{2}\\b)(\\d{1,2})[/.-](\\d{1,2})(?:[/.-](\\d{2,4}))?\\b").find(t)?.let { match ->
            val d = match.groupValues[1].toInt()
            val m = match.groupValues[2].toInt()
            // A two-digit year gets 2000 added, so "25" becomes 2025; with no year the receive
            // year is used and never rolled forward.
            val y = match.groupValues[3].takeIf { it.isNotEmpty() }?.toInt()?.let { if (it < 100) 2000 + it else it } ?: received.year
            // An impossible date such as "31/2" makes LocalDate.of throw, which becomes null.
            return runCatching { LocalDate.of(y, m, d) }.getOrNull()
        }
        Regex("\\b(\\d{1,2})(?:st|nd|rd|th)?\\s+(?:of\\s+)?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\b")
            .find(t)?.let { match ->
                val candidate = runCatching {
                    // The month prefix's list index plus one is the month number: "jun" gives 6.
                    LocalDate.of(received.year, months.indexOf(match.groupValues[2]) + 1, match.groupValues[1].toInt())
                }.getOrNull()
                // A date more than one day before receipt moves to next year, so "2 jan" received
                // in March points at the following January.
                return candidate?.let { if (it.isBefore(received.minusDays(1))) it.plusYears(1) else it }
            }
        Regex("\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b")
            .find(t)?.let { match ->
                val candidate = runCatching {
                    LocalDate.of(received.year, months.indexOf(match.groupValues[1]) + 1, match.groupValues[2].toInt())
                }.getOrNull()
                return candidate?.let { if (it.isBefore(received.minusDays(1))) it.plusYears(1) else it }
            }
        return null
    }

    private fun findTime(t: String): LocalTime? {
        Regex("\\b(\\d{1,2})(?:[:.](\\d{2}))?\\s*(am|pm|a\\.m\\.?|p\\.m\\.?)").find(t)?.let { match ->
            var hour = match.groupValues[1].toInt()
            // Without minutes, "7 pm" reads as 7:00 pm.
            val minute = match.groupValues[2].ifEmpty { "0" }.toInt()
            val pm = match.groupValues[3].startsWith("p")
            if (hour == 12) hour = 0
            // "12 am" becomes 0 and "12 pm" becomes 12; "7.30 pm" becomes 19:30, and "13 pm"
            // becomes 25 and is rejected.
            if (pm) hour += 12
            return if (hour in 0..23 && minute in 0..59) LocalTime.of(hour, minute) else null
        }
        // Only reached with no am/pm match; a 24-hour time needs at, from or by before it, as in
        // "at 19:30".
        Regex("\\b(?:at|from|by)\\s+(\\d{1,2})[:.](\\d{2})\\b").find(t)?.let { match ->
            val hour = match.groupValues[1].toInt()
            val minute = match.groupValues[2].toInt()
            return if (hour in 0..23 && minute in 0..59) LocalTime.of(hour, minute) else null
        }
        if (Regex("\\bnoon|midday\\b").containsMatchIn(t)) return LocalTime.NOON
        return null
    }
}
