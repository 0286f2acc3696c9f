/*
 * Wraps deleteFriend for one friend as a no-argument callback; every value the call needs is fixed
 * at construction, so each invocation issues the same delete.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DeleteFriendAction(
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
        // The block calls the suspending deleteFriend, so friendsTabRun must take a suspend lambda
        // to run it.
        friendsTabRun(scope, onSessionEnded, infoState) {
            deleteFriend(api, f, token, context, onFriends, friendsState, scope, onSessionEnded, infoState)
        }
    }
}
