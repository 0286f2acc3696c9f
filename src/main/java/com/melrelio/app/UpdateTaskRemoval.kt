/*
 * Deletes the task by id, then reloads the list whatever happened; runCatching discards any delete
 * failure, so only the refreshed list shows whether the task went.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun removeUpdateTask(
    api: ApiClient,
    task: JSONObject,
    context: Context,
    scope: CoroutineScope,
    tasksState: MutableState<List<JSONObject>>,
    infoState: MutableState<String?>
) {
    runCatching { api.delete("/badde/tasks?id=${task.getString("id")}", TokenStore(context).token()) }
    loadUpdates(scope, api, context, tasksState, infoState)
}
