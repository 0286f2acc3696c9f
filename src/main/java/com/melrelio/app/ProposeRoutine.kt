/*
 * Creates a goal from the typed text, asks the backend to propose a routine for that goal's id,
 * and publishes the parsed schedule as a Proposal in proposalState.
 */
package com.melrelio.app

import androidx.compose.runtime.MutableState
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject

suspend fun proposeRoutine(
    api: ApiClient,
    token: String,
    goalState: MutableState<String>,
    availabilityState: MutableState<String>,
    proposalState: MutableState<Proposal?>,
) {
    // Title is the trimmed text cut to 60 characters, falling back to "My goal" under 2
    // characters, while desiredOutcome keeps the full trimmed text.
    val title = goalState.value.trim().take(60).let { if (it.length < 2) "My goal" else it }
    val goalBody = JSONObject().put("title", title).put("desiredOutcome", goalState.value.trim())
    val g = api.post("/goals", token, goalBody)
    val goalId = g.getJSONObject("goal").getString("id")
    val pb = JSONObject().put("goalId", goalId)
    val availText = availabilityState.value.trim()
    if (availText.isNotBlank()) pb.put("availability", availText)
    val prop = api.post("/routines/propose", token, pb)
    val routine = prop.getJSONObject("routine")
    val sched = routine.getJSONObject("proposedSchedule")
    val daysArr = sched.getJSONArray("daysOfWeek")
    // Names are upper-cased to match the enum constants, so "monday" gives MONDAY, and an unknown
    // name throws.
    val days = (0 until daysArr.length()).map { DayOfWeek.valueOf(daysArr.getString(it).uppercase()) }.toSet()
    proposalState.value = Proposal(
        routineId = routine.getString("id"),
        title = routine.getString("title"),
        action = routine.getString("action"),
        rationale = prop.getString("rationale"),
        days = days,
        time = LocalTime.parse(sched.getString("localTime")),
        zone = ZoneId.of(sched.getString("timezone")),
    )
}
