/*
 * Posts a check-in with the given status for a reminder and puts the server's follow-up text into
 * info.
 */
package com.melrelio.app

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun postEventCheckIn(
    api: ApiClient,
    spec: ReminderSpec,
    token: String,
    status: String,
    onSessionEnded: () -> Unit,
    info: MutableState<String?>,
) {
    try {
        val data = api.post("/reminders/${spec.id}/check-ins", token, JSONObject().put("status", status))
        info.value = data.getJSONObject("checkIn").getString("followUp")
    } catch (e: ApiException) {
        // Only ApiException is caught here. An unauthorized error ends the session, other API
        // errors show their message, and any other exception reaches the caller.
        if (e.isUnauthorized) onSessionEnded() else info.value = e.message
    }
}
