/*
 * Posts a new update task to /badde/tasks and, only if that succeeds, reloads the list through
 * loadUpdates. Only "news" tasks carry the fixed localTime. On success infoState shows the new
 * task's description and the topic is cleared; an ApiException puts its message in infoState
 * instead.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun createUpdateTask(
    api: ApiClient,
    context: Context,
    breakingState: MutableState<Boolean>,
    topicState: MutableState<String>,
    infoState: MutableState<String?>,
    scope: CoroutineScope,
    tasksState: MutableState<List<JSONObject>>
) {
    try {
        val body = JSONObject()
            .put("kind", if (breakingState.value) "breaking" else "news")
            .put("topic", topicState.value.trim())
        if (!breakingState.value) body.put("localTime", "07:00")

        val result = api.post("/badde/tasks", TokenStore(context).token(), body)
        infoState.value = "Added: ${result.getJSONObject("task").getString("description")}"
        topicState.value = ""

        loadUpdates(scope, api, context, tasksState, infoState)
    } catch (error: ApiException) {
        infoState.value = error.message
    }
}
