/*
 * Posts an accept request for the friend's connection, then calls friendsTabReload with the same
 * context, client and UI state it was given.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun acceptFriend(
    api: ApiClient,
    f: Friend,
    token: String,
    context: Context,
    onFriends: (List<Friend>) -> Unit,
    friendsState: MutableState<List<Friend>>,
    scope: CoroutineScope,
    onSessionEnded: () -> Unit,
    infoState: MutableState<String>
) {
    api.post("/people/${f.connectionId}/accept", token)
    // If the post throws, this reload is skipped and the exception reaches the caller.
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
