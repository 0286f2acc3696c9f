package com.melrelio.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** One line of the Badde thread; [links] are (title, url) pairs shown as chips under it. */
data class BaddeLine(val mine: Boolean, val text: String, val links: List<Pair<String, String>>)

/** One message of /badde/messages: role "user" is mine, links are {title, url}. */
fun parseBaddeLine(json: JSONObject): BaddeLine {
    val arr = json.optJSONArray("links") ?: JSONArray()
    val links = (0 until arr.length()).map { i ->
        val l = arr.getJSONObject(i)
        l.optString("title").ifBlank { l.getString("url") } to l.getString("url")
    }
    return BaddeLine(json.optString("role") == "user", json.getString("body"), links)
}

/** A chip per link of [line]; a tap opens it. */
@Composable
fun BaddeLineLinks(line: BaddeLine, context: Context) {
    line.links.forEach { (title, url) ->
        AssistChip(onClick = { Legal.open(context, url) }, label = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) })
    }
}

/** Answers a recognised command on the device, as Badde would when spoken to. */
suspend fun baddeReply(context: Context, text: String): SkillReply = Skills(context).handle(text)

/** Runs [block]; a 401 ends the session, another API error is shown in [error]. */
private suspend fun guarded(onSessionEnded: () -> Unit, error: MutableState<String?>, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiException) {
        if (e.isUnauthorized) onSessionEnded() else error.value = e.message
    }
}

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** "14:05" today, "3 Mar" before, in the device's zone. */
private fun shortTime(at: String): String = runCatching {
    val t = Instant.parse(at).atZone(ZoneId.systemDefault())
    t.format(DateTimeFormatter.ofPattern(if (t.toLocalDate() == LocalDate.now()) "HH:mm" else "d MMM", Locale.ENGLISH))
}.getOrDefault(at)

/** My messages (GET /messages) grouped by the friend on the other side, newest conversation first. */
private suspend fun conversations(context: Context, api: ApiClient, token: String): List<Conversation> {
    val friends = Friends.refresh(context, api).associateBy { it.userId }
    val messages = api.get("/messages", token).getJSONArray("messages").objects()
    return messages.groupBy { it.getJSONObject(if (it.optBoolean("mine")) "to" else "from").getString("id") }
        .mapNotNull { (peer, list) ->
            // Messages with someone no longer on the list have nowhere to open, so they are left out.
            val friend = friends[peer] ?: return@mapNotNull null
            val last = list.maxBy { Instant.parse(it.getString("createdAt")) }
            Conversation(friend, last.getString("body"), last.getString("createdAt"),
                list.count { !it.optBoolean("mine") && !it.optBoolean("read") })
        }
        .sortedByDescending { Instant.parse(it.at) }
}

/**
 * The Inbox tab: the Badde thread with its unread count, then the conversations with friends.
 */
@Composable
fun InboxTab(token: String, onSessionEnded: () -> Unit, onOpen: (Sub) -> Unit, onFindFriends: () -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient() }
    var list by remember { mutableStateOf<List<Conversation>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Reloads when the inbox listener sees the unread count change.
    LaunchedEffect(token, Badges.unread.intValue) {
        guarded(onSessionEnded, error) { list = conversations(context, api, token) }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = inboxHeader)
        item {
            Card(onClick = { onOpen(Sub.BaddeThread) }, Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(20.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar("Badde")
                    Spacer(Modifier.size(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Badde", style = MaterialTheme.typography.titleSmall)
                        Text("Updates and answers from Badde", style = MaterialTheme.typography.bodySmall)
                    }
                    if (Badges.badde.intValue > 0) Badge(content = badgeCount)
                }
            }
        }
        error.value?.let { item { Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error) } }
        val shown = list
        when {
            shown == null -> if (error.value == null) item(content = linearProgress)
            shown.isEmpty() -> item {
                Button(onClick = onFindFriends, modifier = Modifier.padding(horizontal = 20.dp), content = findFriendsButton)
            }
            else -> items(shown, key = { it.friend.userId }) { c ->
                Card(onClick = { onOpen(Sub.Thread(c.friend)) }, Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(20.dp)) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(c.friend.name)
                        Spacer(Modifier.size(12.dp))
                        Column(Modifier.weight(1f)) {
                            Row {
                                Text(c.friend.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                                Text(shortTime(c.at), style = MaterialTheme.typography.bodySmall)
                            }
                            Text(c.last, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (c.unread > 0) Badge(Modifier.padding(start = 8.dp)) { Text(c.unread.toString()) }
                    }
                }
            }
        }
    }
}

/**
 * A friend's thread: the messages between us, oldest first, and a field to reply. What they sent
 * is marked read once shown.
 */
@Composable
fun ThreadScreen(token: String, friend: Friend, onSessionEnded: () -> Unit) {
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    var turns by remember { mutableStateOf(emptyList<Turn>()) }
    var draft by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    suspend fun load() {
        val messages = api.get("/messages?with=${friend.userId}", token).getJSONArray("messages").objects()
        turns = messages.map { Turn(it.optBoolean("mine"), it.getString("body")) }
        val unread = messages.filter { !it.optBoolean("mine") && !it.optBoolean("read") }.map { it.getString("id") }
        if (unread.isNotEmpty()) {
            api.post("/messages/read", token, JSONObject().put("ids", JSONArray(unread)))
            Badges.unread.intValue = (Badges.unread.intValue - unread.size).coerceAtLeast(0)
        }
    }

    fun send() {
        val text = draft.trim()
        if (text.isEmpty()) return
        scope.launch {
            guarded(onSessionEnded, error) {
                api.post("/messages", token, JSONObject().put("to", friend.userId).put("text", text))
                draft = ""
                error.value = null
                load()
            }
        }
    }

    // Reloads when the inbox listener sees new mail.
    LaunchedEffect(friend.userId, Badges.unread.intValue) { guarded(onSessionEnded, error) { load() } }
    LaunchedEffect(turns.size) { if (turns.isNotEmpty()) listState.animateScrollToItem(turns.size - 1) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(turns) { TurnBubble(it, false) }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f),
                placeholder = { Text("Message ${friend.name}") },
                shape = RoundedCornerShape(24.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            FilledIconButton(onClick = { send() }, Modifier.padding(start = 8.dp), enabled = draft.isNotBlank(), content = sendIcon)
        }
    }
}

/**
 * The Badde thread: scheduled updates and answers from the server, and a field to write to Badde.
 * Recognised commands are answered on the device (sendBaddeMessage).
 */
@Composable
fun BaddeThreadScreen(token: String, onSessionEnded: () -> Unit) {
    val context = LocalContext.current
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateListOf<BaddeLine>() }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    LaunchedEffect(token) {
        guarded(onSessionEnded, error) {
            // Fetching the thread reads its mail on the server.
            val messages = api.get("/badde/messages", token).getJSONArray("messages").objects()
            lines.clear()
            messages.forEach { lines += parseBaddeLine(it) }
            Badges.badde.intValue = 0
        }
    }
    // The typing line, when shown, sits just after the last line.
    LaunchedEffect(lines.size, sending.value) {
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1 + if (sending.value) 1 else 0)
    }

    fun send() {
        val text = draft.trim()
        if (text.isEmpty() || sending.value) return
        draft = ""
        error.value = null
        sending.value = true
        // Only Badde's answer comes back from sendBaddeMessage, so my line is added here.
        lines += BaddeLine(mine = true, text = text, links = emptyList())
        scope.launch { sendBaddeMessage(text, api, token, lines, onSessionEnded, context, error, sending) }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (lines.isEmpty()) item(content = chatHintText)
            @Suppress("UNCHECKED_CAST")
            items(
                lines.size,
                key = BaddeItemKey(System::identityHashCode, lines) as (Int) -> Any,
                contentType = BaddeItemContentType(BaddeNullContentType, lines),
            ) { BaddeLineItem(it, lines, context) }
            if (sending.value) item(content = typingText)
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f),
                label = messageBaddeText,
                shape = RoundedCornerShape(24.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
            )
            FilledIconButton(onClick = { send() }, Modifier.padding(start = 8.dp), enabled = draft.isNotBlank() && !sending.value, content = sendIconAlt)
        }
    }
}
