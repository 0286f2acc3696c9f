/*
 * Turns a zoned time into whole-minute epoch milliseconds for alarms.
 */
package com.melrelio.app

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

fun ZonedDateTime.toAlarmMillis(): Long {
    return truncatedTo(ChronoUnit.MINUTES).toInstant().toEpochMilli()
}
