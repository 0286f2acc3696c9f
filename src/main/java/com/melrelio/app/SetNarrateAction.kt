/*
 * Wraps setNarrate for one friend as a (Boolean) -> Unit callback, so a toggle can pass its new
 * value while everything else is fixed at construction.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SetNarrateAction(
    private val api: ApiClient,
    private val f: Friend,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val friendsState: MutableState<List<Friend>>,
    private val scope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val infoState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        friendsTabRun(scope, onSessionEnded, infoState) {
            // on is the only value supplied per call; it goes unchanged into setNarrate's request
            // body.
            setNarrate(api, f, token, on, context, onFriends, friendsState, scope, onSessionEnded, infoState)
        }
    }
}
