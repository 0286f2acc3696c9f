package com.melrelio.app

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import org.json.JSONObject

/**
 * Logs in, or registers when [registering] is set, with email and password.
 * Marks [busy] while the request runs and puts API errors into [error].
 */
internal suspend fun signInAttempt(
    api: ApiClient,
    onSignedIn: (String, String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    registering: MutableState<Boolean>,
) {
    // Cleared here and reset in finally, so busy is false after success, an API error or any other
    // thrown exception.
    busy.value = true
    error.value = null
    try {
        // Only registration sends the device time zone ID.
        val response = if (registering.value) {
            api.post(
                "/auth/register", body = JSONObject()
                    .put("email", email.value)
                    .put("password", password.value)
                    .put("timezone", ZoneId.systemDefault().id)
            )
        } else {
            api.post("/auth/login", body = JSONObject()
                .put("email", email.value)
                .put("password", password.value))
        }
        // The token comes from the response and the email from the field.
        onSignedIn(response.getString("token"), email.value)
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
