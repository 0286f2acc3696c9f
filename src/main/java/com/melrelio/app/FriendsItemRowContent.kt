/*
 * Renders one pending friend request as a row: an avatar, the name with an optional handle, then
 * Accept and Decline buttons. Each button's click handler is an action object that gets the api
 * client, token, context, callbacks and the shared friends and info states, so running it can
 * update the list and the message. The friend is picked from items by index, so the lazy list's
 * item count must match items.size or items[index] throws.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Draws one friend request's row, with Accept and Decline. */
internal class FriendsItemRowContent(
    private val items: List<Friend>,
    private val coroutineScope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val api: ApiClient,
    private val friendsState: MutableState<List<Friend>>,
    private val infoState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val friend = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(friend.name)
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the name column all width left after the avatar and buttons, which
            // keeps the buttons at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = friend.name, style = MaterialTheme.typography.titleSmall)
                // handle is nullable; with no handle only the name line is shown, and with handle
                // "ana" the second line reads "@ana".
                if (friend.handle != null) {
                    Text(text = "@" + friend.handle, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The action is built once and reused until one of these keys changes, for example
            // when a different friend lands at this index.
            val accept = remember(coroutineScope, onSessionEnded, friend, token, context, onFriends) {
                AcceptFriendAction(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState)
            }
            Button(onClick = accept, content = acceptButton)
            // Declining runs a DeleteFriendAction built from exactly the same arguments as the
            // accept action.
            val decline = remember(coroutineScope, onSessionEnded, friend, token, context, onFriends) {
                DeleteFriendAction(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState)
            }
            TextButton(onClick = decline, content = declineButton)
        }
    }
}
