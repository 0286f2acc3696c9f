/*
 * Sends the narrate flag for one friend's connection through api.patchJson as a JSON body, then
 * reloads the friends tab.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun setNarrate(
    api: ApiClient,
    f: Friend,
    token: String,
    on: Boolean,
    context: Context,
    onFriends: (List<Friend>) -> Unit,
    friendsState: MutableState<List<Friend>>,
    scope: CoroutineScope,
    onSessionEnded: () -> Unit,
    infoState: MutableState<String>
) {
    // For connectionId 7 and on true, this sends {"on":true} to /people/7/narrate.
    val body = JSONObject().put("on", on)
    api.patchJson("/people/${f.connectionId}/narrate", token, body)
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
