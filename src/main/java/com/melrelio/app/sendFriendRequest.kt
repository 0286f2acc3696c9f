/*
 * Posts a friend request addressed to the text in addState, reports it in infoState, clears the
 * input, then reloads the friends tab.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Send a friend request, then clear the field and refresh. */
suspend fun sendFriendRequest(
    api: ApiClient,
    token: String,
    addState: MutableState<String>,
    infoState: MutableState<String>,
    context: Context,
    onFriends: (List<Friend>) -> Unit,
    friendsState: MutableState<List<Friend>>,
    scope: CoroutineScope,
    onSessionEnded: () -> Unit
) {
    val body = JSONObject().put("to", addState.value)
    // If this post throws, the message, clear and reload are all skipped, so the typed text stays.
    api.post("/people/requests", token, body)
    // Must precede the clear: with addState "sam" this reads Request sent to sam., but afterwards
    // the name would be gone.
    infoState.value = "Request sent to ${addState.value}."
    addState.value = ""
    friendsTabReload(
        context,
        api,
        onFriends,
        friendsState,
        scope,
        onSessionEnded,
        infoState
    )
}
