package com.melrelio.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** "MONDAY" spelt as "Monday", the form the backend and the spoken replies use. */
val prettyDay: (DayOfWeek) -> String = { it.name.lowercase().replaceFirstChar { c -> c.uppercase() } }

/**
 * A reminder at [time] in [zone]: on the given [days], every day when there are none, or once on
 * [date] when it is set.
 */
data class ReminderSpec(
    val id: String,
    val title: String,
    val days: Set<DayOfWeek>,
    val time: LocalTime,
    val zone: ZoneId,
    val date: LocalDate? = null,
) {
    /** The next firing at or after [now]; a one-off's only firing, even when it has passed. */
    fun nextTrigger(now: ZonedDateTime): ZonedDateTime {
        if (date != null) return ZonedDateTime.of(date, time, zone)
        val local = now.withZoneSameInstant(zone)
        var day = local.toLocalDate()
        while (true) {
            val at = ZonedDateTime.of(day, time, zone)
            if (!at.isBefore(local) && (days.isEmpty() || day.dayOfWeek in days)) return at
            day = day.plusDays(1)
        }
    }

    /** Only a one-off whose moment has passed expires. */
    fun isExpired(now: ZonedDateTime): Boolean = date != null && nextTrigger(now).isBefore(now)

    /** 0 for today, 1 for tomorrow, counted in [now]'s own zone. */
    fun daysUntilNext(now: ZonedDateTime): Long =
        ChronoUnit.DAYS.between(now.toLocalDate(), nextTrigger(now).withZoneSameInstant(now.zone).toLocalDate())

    /** "Every day", "Weekdays", "Every Monday and Thursday" or "Once". */
    fun recurrenceLabel(): String = when {
        date != null -> "Once"
        days.isEmpty() || days.size == 7 -> "Every day"
        days == WEEKDAYS -> "Weekdays"
        else -> "Every " + DayOfWeek.values().filter { it in days }.joinToString(" and ", transform = prettyDay)
    }

    /** "today at 07:00", "tomorrow at 07:00" or "Monday 21 December at 07:00". */
    fun nextLabel(now: ZonedDateTime): String {
        val at = nextTrigger(now).withZoneSameInstant(now.zone)
        val day = when (daysUntilNext(now)) {
            0L -> "today"
            1L -> "tomorrow"
            else -> at.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
        }
        return "$day at ${at.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))}"
    }

    companion object {
        private val WEEKDAYS = DayOfWeek.values().filter { it != DayOfWeek.SATURDAY && it != DayOfWeek.SUNDAY }.toSet()

        /**
         * Reads a reminder as the backend stores it: [recurrence] is "daily", "weekly:MONDAY,THURSDAY"
         * or "once"; [scheduledTime] is the local date-time of its next firing ("2026-12-16T07:00")
         * in [timezone].
         */
        fun fromBackend(id: String, title: String, recurrence: String, scheduledTime: String, timezone: String): ReminderSpec {
            val at = LocalDateTime.parse(scheduledTime)
            val days = if (recurrence.startsWith("weekly:")) {
                recurrence.removePrefix("weekly:").split(',').filter { it.isNotBlank() }
                    .map { DayOfWeek.valueOf(it.trim().uppercase()) }.toSet()
            } else emptySet()
            return ReminderSpec(
                id, title, days, at.toLocalTime(), ZoneId.of(timezone),
                date = if (recurrence == "once") at.toLocalDate() else null,
            )
        }
    }
}
