/*
 * Checks ReminderSpec's next-trigger, expiry and label rules against one fixed instant. It also
 * checks ReminderSpec.fromBackend, which reads reminders that were posted to the backend through
 * ApiClient and then read back. The first test packs every derived value into one string, so a
 * failure shows them all at once. The second posts its bodies in order and relies on the stored
 * list coming back in that same order.
 */
package com.melrelio.app

import java.time.DayOfWeek
import java.time.DayOfWeek.FRIDAY
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.THURSDAY
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** ReminderSpec's rules, and its reading of the backend stand-in's stored form. */
class ReminderSpecTest : AppTest() {
    private val utc = ZoneId.of("UTC")
    private val tokyo = ZoneId.of("Asia/Tokyo")

    /**
     * Builds a spec with id "r", title Stretch and a whole-hour time. As the expected labels below
     * show, an empty day set with no date reads as every day, and a date makes the spec a one-off.
     */
    private fun spec(days: Set<DayOfWeek>, hour: Int, zone: ZoneId = utc, date: LocalDate? = null) =
        ReminderSpec("r", "Stretch", days, LocalTime.of(hour, 0), zone, date)

    @Test fun nextTriggerExpiryAndLabels() {
        // Wednesday 12 March 2025, 08:00 UTC (17:00 in Tokyo).
        val now = ZonedDateTime.of(2025, 3, 12, 8, 0, 0, 0, utc)
        // values() runs Monday to Sunday, so take(5) gives Monday to Friday, which the label rule
        // calls Weekdays.
        val weekdays = DayOfWeek.values().take(5).toSet()
        // Worked case: 07:00 in Tokyo is 22:00 UTC on the day before. With now at Wednesday 08:00
        // UTC, the daily Tokyo spec fires at 22:00 the same day with 0 days to wait, and the
        // Monday spec fires on Sunday at 22:00 UTC, 4 days on. A trigger equal to now, 08:00,
        // still counts as today. A one-off dated today at 07:00 is already expired but still
        // reports that time.
        mapOf(
            spec(emptySet(), 9) to "2025-03-12T09:00 0 false Every day / today at 09:00",
            spec(emptySet(), 8) to "2025-03-12T08:00 0 false Every day / today at 08:00",
            spec(emptySet(), 7) to "2025-03-13T07:00 1 false Every day / tomorrow at 07:00",
            spec(setOf(MONDAY, FRIDAY), 7) to "2025-03-14T07:00 2 false Every Monday and Friday / Friday 14 March at 07:00",
            spec(weekdays, 7) to "2025-03-13T07:00 1 false Weekdays / tomorrow at 07:00",
            spec(emptySet(), 7, tokyo) to "2025-03-12T22:00 0 false Every day / today at 22:00",
            spec(setOf(MONDAY), 7, tokyo) to "2025-03-16T22:00 4 false Every Monday / Sunday 16 March at 22:00",
            spec(emptySet(), 7, date = LocalDate.of(2025, 3, 20)) to "2025-03-20T07:00 8 false Once / Thursday 20 March at 07:00",
            spec(emptySet(), 7, date = LocalDate.of(2025, 3, 12)) to "2025-03-12T07:00 0 true Once / today at 07:00",
        ).forEach { (s, expected) ->
            val next = s.nextTrigger(now).withZoneSameInstant(utc).toLocalDateTime()
            // The spec's toString is the failure message, so a mismatch names the case that broke.
            assertEquals(s.toString(), expected,
                "$next ${s.daysUntilNext(now)} ${s.isExpired(now)} ${s.recurrenceLabel()} / ${s.nextLabel(now)}")
        }
    }

    @Test fun fromBackendReadsTheStoredForm() {
        val token = signIn()
        val api = ApiClient()
        val cases = listOf(
            JSONObject().put("daily", true) to spec(emptySet(), 7),
            JSONObject().put("daysOfWeek", JSONArray(listOf("Thursday", "Monday"))) to spec(setOf(MONDAY, THURSDAY), 7),
            JSONObject().put("date", "2030-01-02") to spec(emptySet(), 7, date = LocalDate.of(2030, 1, 2)),
        )
        runBlocking {
            // Every body gets the same title and a local time of 07:00, so the cases differ only
            // in their recurrence fields.
            cases.forEach { (body, _) -> api.post("/reminders", token, body.put("title", "Stretch").put("localTime", "07:00")) }
            val stored = api.get("/reminders", token).getJSONArray("reminders")
            cases.forEachIndexed { i, (_, expected) ->
                val r = stored.getJSONObject(i)
                // The expected spec's fields come from the server's stored recurrence,
                // scheduledTime and timezone strings, not from the posted body.
                val read = ReminderSpec.fromBackend(r.getString("id"), r.getString("title"), r.getString("recurrence"),
                    r.getString("scheduledTime"), r.getString("timezone"))
                // The helper's id "r" can never equal a server-assigned id, so the expected spec
                // takes the stored id through copy before the comparison.
                assertEquals(expected.copy(id = r.getString("id")), read)
            }
        }
    }
}
