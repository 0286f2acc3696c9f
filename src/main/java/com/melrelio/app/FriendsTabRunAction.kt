/*
 * A no-argument click handler that passes friendsTabRun the scope, session-end callback, info
 * state and a FriendsTabSessionBlock built from every value it stores.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The Remove button's action: removes the friend, then reloads the list. */
internal class FriendsTabRunAction(
    private val api: ApiClient,
    private val friend: Friend,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val friendsState: MutableState<List<Friend>>,
    private val coroutineScope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val infoState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A fresh block is built on each click, and each one uses the values this object was
        // constructed with.
        friendsTabRun(coroutineScope, onSessionEnded, infoState, FriendsTabSessionBlock(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState))
    }
}
