/*
 * Wraps acceptFriend for one friend as a no-argument callback, so a UI element can hold it as ()
 * -> Unit and trigger it without passing any arguments.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AcceptFriendAction(
    private val api: ApiClient,
    private val f: Friend,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val friendsState: MutableState<List<Friend>>,
    private val scope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val infoState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // scope, onSessionEnded and infoState go both to friendsTabRun and on into acceptFriend
        // itself.
        friendsTabRun(scope, onSessionEnded, infoState) {
            acceptFriend(api, f, token, context, onFriends, friendsState, scope, onSessionEnded, infoState)
        }
    }
}
