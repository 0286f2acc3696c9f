/*
 * Calls api.delete on the friend's connection path, then reloads via friendsTabReload.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun deleteFriend(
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
    // For connectionId 42 the path is /people/42, sent with the session token.
    api.delete("/people/${f.connectionId}", token)
    // The reload runs only after the delete returns normally.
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
