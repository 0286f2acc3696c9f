/*
 * Issues the same delete-then-reload sequence as deleteFriend: api.delete on the friend's
 * connection path, followed by friendsTabReload with the passed state.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun deleteFriendConfirm(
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
    api.delete("/people/${f.connectionId}", token)
    // token is used only for the delete; friendsTabReload is not given it.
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
