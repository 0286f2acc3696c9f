/*
 * Builds a JSON request that registers a device of the given kind, posts it to /devices with the
 * stored token, and reports the result through onAdded or onError. busyState is raised before any
 * work and cleared in finally, so it drops after success and after an ApiException alike. Router
 * connection fields are added only when kind is "router".
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun addDeviceSubmit(
    kind: String,
    api: ApiClient,
    context: Context,
    onAdded: (String, String?) -> Unit,
    onError: (String) -> Unit,
    busyState: MutableState<Boolean>,
    nameState: MutableState<String>,
    methodState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    tlsState: MutableState<Boolean>
) {
    busyState.value = true
    try {
        // The name is trimmed here and in the fallback message, so surrounding spaces reach
        // neither the server nor the confirmation.
        val body = JSONObject().put("kind", kind).put("name", nameState.value.trim())
        if (kind == "router") {
            body.put(
                "router",
                JSONObject()
                    .put("method", methodState.value)
                    .put("host", hostState.value)
                    // Without a valid port, use the default for the chosen method
                    .put("port", portState.value.toIntOrNull() ?: if (methodState.value == "ssh") 22 else 8728)
                    .put("username", userState.value)
                    .put("password", passState.value)
                    .put("tls", tlsState.value)
            )
        }
        val result = api.post("/devices", TokenStore(context).token(), body)
        // A blank or null "check" from the server falls back to a local confirmation message.
        val message = result.optString("check").takeIf { it.isNotBlank() && it != "null" }
            ?: "Added ${nameState.value.trim()}."
        // A missing key, blank value or literal "null" gives a null agentToken.
        val agentToken = result.optString("agentToken").takeIf { it.isNotBlank() && it != "null" }
        onAdded(message, agentToken)
    } catch (error: ApiException) {
        onError(error.message ?: "Couldn't add that device.")
    } finally {
        busyState.value = false
    }
}
