/*
 * Approves a proposed routine with the user's chosen time and days, turns the reminder the backend
 * returns into a ReminderSpec, stores and schedules it, then reports its first occurrence through
 * onApproved.
 */
package com.melrelio.app

import android.content.Context
import java.time.DayOfWeek
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

suspend fun approveRoutine(
    api: ApiClient,
    proposal: Proposal,
    token: String,
    context: Context,
    onApproved: (confirmation: String) -> Unit,
) {
    // Time is sent zero-padded as hours and minutes, so 7:05 becomes "07:05" and seconds are
    // dropped.
    val approveBody = JSONObject()
        .put("localTime", "%02d:%02d".format(proposal.time.hour, proposal.time.minute))
        .put("daysOfWeek", JSONArray(DayOfWeek.values().filter { it in proposal.days }.map(prettyDay)))
    val res = api.post("/routines/${proposal.routineId}/approve", token, approveBody)
    val rem = res.getJSONObject("reminder")
    val spec = ReminderSpec.fromBackend(
        rem.getString("id"),
        rem.getString("title"),
        rem.getString("recurrence"),
        rem.getString("scheduledTime"),
        rem.getString("timezone"),
    )
    ReminderRepository(context).upsert(spec)
    ReminderScheduler.schedule(context, spec)
    onApproved("Approved. First reminder: ${spec.nextLabel(ZonedDateTime.now())}.")
}
