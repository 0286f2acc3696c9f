/*
 * Describes a suggested routine reminder; spec turns it into a ReminderSpec with the fixed id
 * "preview".
 */
package com.melrelio.app

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId

data class Proposal(
    val routineId: String,
    val title: String,
    val action: String,
    val rationale: String,
    val days: Set<DayOfWeek>,
    val time: LocalTime,
    val zone: ZoneId,
) {
    fun spec() = ReminderSpec("preview", title, days, time, zone)
}
