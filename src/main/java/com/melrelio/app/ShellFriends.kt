package com.melrelio.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs [block] in [scope]. A 401 ends the session; another API error shows its message in
 * [infoState].
 */
fun friendsTabRun(scope: CoroutineScope, onSessionEnded: () -> Unit, infoState: MutableState<String>, block: suspend () -> Unit) {
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            if (e.isUnauthorized) onSessionEnded() else infoState.value = e.message.orEmpty()
        }
    }
}

/** Refetches the friends list; the state and [onFriends] get the new list. */
suspend fun friendsTabReload(
    context: Context,
    api: ApiClient,
    onFriends: (List<Friend>) -> Unit,
    friendsState: MutableState<List<Friend>>,
    scope: CoroutineScope,
    onSessionEnded: () -> Unit,
    infoState: MutableState<String>,
) {
    val list = Friends.refresh(context, api)
    friendsState.value = list
    onFriends(list)
}

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsTabSessionBlock(
    private val api: ApiClient,
    private val friend: Friend,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val friendsState: MutableState<List<Friend>>,
    private val coroutineScope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val infoState: MutableState<String>,
) : suspend () -> Unit {
    /** Removes the friend, then reloads the list. */
    override suspend fun invoke() {
        deleteFriendConfirm(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState)
    }
}

/* Lambda of FriendsTab (Shell.kt) */
internal class FriendsTabCardBody(
    private val coroutineScope: CoroutineScope,
    private val onSessionEnded: () -> Unit,
    private val friend: Friend,
    private val token: String,
    private val context: Context,
    private val onFriends: (List<Friend>) -> Unit,
    private val onMessage: (Friend) -> Unit,
    private val api: ApiClient,
    private val friendsState: MutableState<List<Friend>>,
    private val infoState: MutableState<String>,
) {
    /** A friend card's content: who, narrate on/off, Message and Remove. */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(friend.name)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(friend.name, style = MaterialTheme.typography.titleSmall)
                if (friend.handle != null) Text("@" + friend.handle, style = MaterialTheme.typography.bodySmall)
            }
        }
        val narrate = remember(coroutineScope, onSessionEnded, friend, token, context, onFriends) {
            SetNarrateAction(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState)
        }
        // narrateMe is my own wish to hear this friend's messages read out.
        Row(
            Modifier.fillMaxWidth().toggleable(friend.narrateMe, role = Role.Switch, onValueChange = narrate)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Narrate their messages", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = friend.narrateMe, onCheckedChange = null)
        }
        Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val message = remember(onMessage, friend) { MessageFriendAction(onMessage, friend) }
            Button(onClick = message, content = messageButton)
            val remove = remember(coroutineScope, onSessionEnded, friend, token, context, onFriends) {
                FriendsTabRunAction(api, friend, token, context, onFriends, friendsState, coroutineScope, onSessionEnded, infoState)
            }
            TextButton(onClick = remove, content = removeButton)
        }
    }
}

/** A screen's title with a line under it. */
@Composable
fun Header(title: String, subtitle: String) {
    Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A circle with the name's initial. */
@Composable
fun Avatar(name: String) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.trim().take(1).uppercase().ifEmpty { "?" }, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
    }
}

/** A string field of the server's user, "" when missing or null. */
private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * The Friends tab: my profile, sending and sharing requests, incoming requests and my friends.
 */
@Composable
fun FriendsTab(token: String, onSessionEnded: () -> Unit, onMessage: (Friend) -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    val friendsState = remember { mutableStateOf(Friends.cached(context)) }
    val infoState = remember { mutableStateOf("") }
    val addState = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val handle = remember { mutableStateOf("") }
    val assistant = remember { mutableStateOf(WakeSettings.assistantName(context)) }
    // Each reload also recounts the pending requests shown on the tab's badge.
    val onFriends = remember { { list: List<Friend> -> Badges.requests.intValue = list.count { it.status == "pending" && it.incoming } } }

    fun showUser(user: JSONObject) {
        name.value = user.text("name")
        handle.value = user.text("handle")
        assistant.value = user.text("assistantName").ifEmpty { assistant.value }
    }

    LaunchedEffect(token) {
        friendsTabRun(this, onSessionEnded, infoState) {
            showUser(api.get("/me", token).getJSONObject("user"))
            friendsTabReload(context, api, onFriends, friendsState, scope, onSessionEnded, infoState)
        }
    }

    val friends = friendsState.value
    val requests = friends.filter { it.status == "pending" && it.incoming }
    val accepted = friends.filter { it.status == "accepted" }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = friendsHeader)
        item {
            Card(Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = nameLabel, singleLine = true)
                    OutlinedTextField(handle.value, { handle.value = it }, Modifier.fillMaxWidth(), label = handleLabel, singleLine = true)
                    OutlinedTextField(assistant.value, { assistant.value = it }, Modifier.fillMaxWidth(), label = assistantNameLabel, singleLine = true)
                    Button(onClick = {
                        friendsTabRun(scope, onSessionEnded, infoState) {
                            val body = JSONObject().put("name", name.value.trim()).put("handle", handle.value.trim())
                                .put("assistantName", assistant.value.trim())
                            val user = api.patchJson("/me", token, body).getJSONObject("user")
                            showUser(user)
                            UserName.set(context, name.value)
                            WakeSettings.setAssistantName(context, assistant.value)
                            infoState.value = "Saved."
                        }
                    }, content = saveButton)
                }
            }
        }
        item {
            OutlinedTextField(
                addState.value, { addState.value = it },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                label = handleOrEmailLabel,
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = {
                        friendsTabRun(scope, onSessionEnded, infoState) {
                            sendFriendRequest(api, token, addState, infoState, context, onFriends, friendsState, scope, onSessionEnded)
                        }
                    }, enabled = addState.value.isNotBlank(), content = sendRequestIcon)
                },
            )
        }
        item {
            OutlinedButton(onClick = {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "@" + handle.value)
                context.startActivity(Intent.createChooser(share, null))
            }, Modifier.padding(horizontal = 20.dp), enabled = handle.value.isNotBlank(), content = shareHandleButton)
        }
        if (infoState.value.isNotBlank()) item {
            Text(infoState.value, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (requests.isNotEmpty()) {
            item(content = requestsTitle)
            @Suppress("UNCHECKED_CAST")
            items(
                requests.size,
                key = FriendsItemsKeyAt(FriendsItemsNullKey, requests) as (Int) -> Any,
                contentType = FriendsItemsContentTypeAt(FriendsItemsNullContentType, requests),
            ) {
                with(FriendsItemRowContent(requests, scope, onSessionEnded, token, context, onFriends, api, friendsState, infoState)) { invoke(it) }
            }
        }
        item(content = yourFriendsTitle)
        if (accepted.isEmpty()) item(content = noFriendsText)
        else {
            @Suppress("UNCHECKED_CAST")
            items(
                accepted.size,
                key = FriendsItemsKeyAtSecond(FriendsItemsNullKey, accepted) as (Int) -> Any,
                contentType = FriendsItemsContentTypeAtSecond(FriendsItemsNullContentType, accepted),
            ) {
                with(FriendsItemCardContent(accepted, scope, onSessionEnded, token, context, onFriends, onMessage, api, friendsState, infoState)) { invoke(it) }
            }
        }
        item(content = spacer24Alt)
    }
}
