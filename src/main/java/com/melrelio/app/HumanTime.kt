package com.melrelio.app

import java.time.LocalTime

/**
 * Times said in words rather than digits. Not a generic round-to-nearest:
 * spoken English rounds to the nearest FIVE, in its own words, with its own idioms
 * — quarters and halves get names.
 */
object HumanTime {

    private val words = listOf(
        "twelve", "one", "two", "three", "four", "five",
        "six", "seven", "eight", "nine", "ten", "eleven",
    )

    /**
     * Both 0 and 12 map to "twelve".
     */
    private fun hourWord(h24: Int): String = words[h24 % 12]

    /** "in the morning" etc. */
    fun period(h24: Int): String = when (h24) {
        in 5..11 -> "in the morning"
        in 12..16 -> "in the afternoon"
        in 17..20 -> "in the evening"
        else -> "at night"
    }

    /**
     * @param withPeriod append "in the morning" style for everything except the
     * moments that are themselves a period (midday / midnight).
     */
    fun say(time: LocalTime, withPeriod: Boolean = true): String {
        val h0 = time.hour
        val m = time.minute
        if (m == 0 && h0 == 12) return "midday"
        if (m == 0 && h0 == 0) return "midnight"

        // Rounds to the nearest five, with 2 rounding down and 3 rounding up: 7 gives 5, 8 gives
        // 10 and 58 gives 60.
        val nearest = ((m + 2) / 5) * 5
        val lead = when {
            m % 5 == 0 -> "" // bang on the mark
            nearest > m -> "almost "
            else -> "just after "
        }
        // From twenty-five to onwards the phrase names the coming hour.
        val h = if (nearest >= 35) (h0 + 1) % 24 else h0
        val core = when (nearest) {
            0, 60 -> "${hourWord(h)} o'clock"
            15 -> "quarter past ${hourWord(h0)}"
            30 -> "half past ${hourWord(h0)}"
            45 -> "quarter to ${hourWord(h)}"
            in 5..25 -> "${minuteWord(nearest)} past ${hourWord(h0)}"
            else -> "${minuteWord(60 - nearest)} to ${hourWord(h)}" // 35, 40, 50, 55
        }
        // Only a full round up to 60 moves to the next hour. For example, 23:58 gives hour 0,
        // which reads "almost midnight", and 11:58 gives "almost midday".
        val hour = if (nearest == 60) h else h0
        // midday/midnight are nouns, not phrases — they take no period.
        val noun = when {
            hour == 12 && (nearest == 0 || nearest == 60) -> "midday"
            hour == 0 && (nearest == 0 || nearest == 60) -> "midnight"
            else -> null
        }
        // Midday and midnight never take a period, even when withPeriod is true.
        return lead + (noun ?: core) + if (withPeriod && noun == null) " ${period(hour)}" else ""
    }

    private fun minuteWord(n: Int): String = when (n) {
        5 -> "five"
        10 -> "ten"
        20 -> "twenty"
        25 -> "twenty-five"
        else -> n.toString()
    }
}
