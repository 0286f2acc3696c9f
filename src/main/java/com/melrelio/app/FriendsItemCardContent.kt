/*
 * Renders the friend at a given index as a full-width rounded card inside a lazy list item and
 * hands the card's contents to FriendsTabCardBody. The class only stores the scope, callbacks,
 * token, api client and the two shared states, and passes them on unchanged so the body's actions
 * can change the friends list and info text.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Draws the card of one friend in the friends list. */
internal class FriendsItemCardContent(
    private val items: List<Friend>,
    private val coroutineScope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val onMessage: (Friend) -> Unit,
    private val api: ApiClient,
    private val friendsState: MutableState<List<Friend>>,
    private val infoState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // items[index] throws for an index outside the list, so the lazy list's item count must
        // equal items.size.
        val friend = items[index]
        // One value sets both the side margins and the corner radius, so both are 20dp.
        val inset = 20.dp
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = inset),
            shape = RoundedCornerShape(inset),
        ) {
            // A new body is built on each recomposition and invoked with the card's content scope.
            FriendsTabCardBody(coroutineScope, onSessionEnded, friend, token, context, onFriends, onMessage, api, friendsState, infoState)(this)
        }
    }
}
