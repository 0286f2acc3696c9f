/*
 * Renders the voice assistant's conversation UI in Compose. The panel lists recent turns, shows
 * one status line derived from the voice object, and offers an orb and a text field as two ways to
 * give input. ConversationPanel reads everything from the BaddeVoice it is given: turns, state,
 * partial transcript, error, pending permission and level. It calls back into that object to
 * listen, stop, interrupt or send text, and only the typing toggle and the draft live in local
 * remembered state. TurnBubble draws each turn and OrbButton reuses the orb as a plain button.
 */
package com.melrelio.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One spoken exchange: a scrolling conversation, a pinned status line, the orb to
 * tap to talk, and the type-instead fallback wired to keyboard Send.
 *
 * @param autoListen start listening once when the panel first appears.
 * @param greet speak a welcome once the assistant is ready.
 * @param onNeedMic called when listening is wanted but the mic permission is missing.
 * @param onGrant called when the user taps the pending permission request.
 */
@Composable
fun ConversationPanel(
    voice: BaddeVoice,
    onDark: Boolean,
    orbSize: Dp,
    modifier: Modifier = Modifier,
    maxTurns: Int = 50,
    autoListen: Boolean = false,
    greet: Boolean = false,
    onNeedMic: () -> Unit = {},
    onGrant: (Ability) -> Unit = {},
) {
    // Starts in typing mode when the voice cannot listen. Because it is remembered, it is not
    // reset if canListen changes later; only the toggle or an orb tap flips it.
    var typing by remember { mutableStateOf(!voice.canListen) }
    var draft by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    // Only the newest maxTurns turns are drawn. With 60 turns and the default of 50, turns 11–60
    // show as items 0–49.
    val shown = voice.turns.takeLast(maxTurns)
    val ink = if (onDark) Color.White else MaterialTheme.colorScheme.onBackground

    // Scroll down when a turn lands or the status changes.
    LaunchedEffect(shown.size, voice.state) {
        // Keyed on size and state, the effect restarts on each new turn or state change,
        // cancelling any scroll still running, and animates to the last item (index 49 above). An
        // empty list is skipped because index -1 does not exist.
        if (shown.isNotEmpty()) list.animateScrollToItem(shown.size - 1)
    }

    // Once on first composition: greet if possible, otherwise start listening
    // (or ask for the mic).
    LaunchedEffect(Unit) {
        // Greeting wins when the mic is allowed. If greet is set without permission, control falls
        // to the second branch: onNeedMic is called when canListen is true, and nothing happens
        // when it is false.
        if (greet && voice.hasMicPermission) voice.greetWhenReady()
        else if ((autoListen || greet) && voice.canListen) {
            if (voice.hasMicPermission) voice.startListening() else onNeedMic()
        }
    }

    // While speaking, a tap anywhere on the panel interrupts. The clickable has no ripple and is
    // not attached in other states.
    Column(
        modifier = modifier.then(
            if (voice.state == VoiceState.Speaking)
                Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { voice.interrupt() }
            else Modifier
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Conversation ──
        LazyColumn(
            state = list,
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) { itemsIndexed(shown) { _, turn -> TurnBubble(turn, onDark) } }

        // ── Pinned status ──
        val status = when {
            // The first matching case wins. A live partial transcript beats "Listening…", and an
            // error only shows when the assistant is not listening, thinking or speaking. With no
            // turns and no error, the hint depends on whether voice input is possible.
            voice.partial.isNotBlank() && voice.state == VoiceState.Listening -> "“${voice.partial}”"
            voice.state == VoiceState.Listening -> "Listening…"
            voice.state == VoiceState.Thinking -> "Thinking…"
            voice.state == VoiceState.Speaking -> "Tap to interrupt"
            voice.error != null -> voice.error!!
            shown.isEmpty() -> if (voice.canListen) "Tap the orb and ask me anything" else "Type a message to Badde"
            else -> ""
        }
        // A pending permission request shows as a tappable button.
        voice.need?.let { need ->
            Button(onClick = { onGrant(need) }, modifier = Modifier.padding(top = 8.dp)) {
                Text(need.label)
            }
        }

        // The error colour applies only when an error is set and the state is Idle. On a dark
        // background the theme error colour is swapped for a fixed one. Every other status uses
        // the ink colour at 75% alpha.
        Text(
            status,
            color = if (voice.error != null && voice.state == VoiceState.Idle)
                MaterialTheme.colorScheme.error.takeUnless { onDark } ?: Color(0xFFFFB4AB)
            else ink.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp).padding(horizontal = 8.dp),
        )

        // ── The orb — tap to talk; shows before anything has been said ──
        Box(
            modifier = Modifier.size(orbSize).clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null
            ) {
                // Orb taps follow the state: listening stops and speaking is interrupted, while
                // thinking ignores the tap. When idle, the tap opens the text field if voice can't
                // listen, asks for the mic if permission is missing, and otherwise starts
                // listening.
                when (voice.state) {
                    VoiceState.Listening -> voice.stopListening()
                    VoiceState.Speaking -> voice.interrupt()
                    VoiceState.Thinking -> Unit
                    VoiceState.Idle -> when {
                        !voice.canListen -> typing = true
                        !voice.hasMicPermission -> onNeedMic()
                        else -> voice.startListening()
                    }
                }
            },
            contentAlignment = Alignment.Center,
        ) { BaddeOrb(voice.state, voice.level, Modifier.size(orbSize)) }

        // ── Text fallback (the only path when voice can't listen) ──
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The field fades in and out with the typing flag and takes the row's free width while
            // shown.
            AnimatedVisibility(visible = typing, modifier = Modifier.weight(1f), enter = fadeIn(), exit = fadeOut()) {
                // Keyboard Send (ImeAction.Send) passes the draft to voice.send and then clears
                // the field.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Message Badde…") },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                    colors = if (onDark) {
                        // On a dark background the text, cursor, border and placeholder are drawn
                        // in white at set alphas; otherwise the theme defaults apply.
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            cursorColor = Color.White,
                            focusedBorderColor = Color.White.copy(alpha = 0.6f),
                            unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
                            focusedPlaceholderColor = Color.White.copy(alpha = 0.6f),
                            unfocusedPlaceholderColor = Color.White.copy(alpha = 0.6f),
                        )
                    } else OutlinedTextFieldDefaults.colors(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        voice.send(draft); draft = ""
                    }),
                )
            }
            // When the field is hidden, this weighted empty box takes its place and keeps the
            // toggle at the row's end.
            if (!typing) Box(Modifier.weight(1f))
            if (typing) {
                // The Send button is disabled for a blank or whitespace-only draft and clears the
                // draft after sending.
                FilledIconButton(onClick = { voice.send(draft); draft = "" }, enabled = draft.isNotBlank(), modifier = Modifier.padding(start = 8.dp)) {
                    Icon(painterResource(R.drawable.ic_send), "Send")
                }
            }
            // The toggle only exists when voice can listen; otherwise typing stays the only way to
            // give input.
            if (voice.canListen) {
                // Switches between typing and talking.
                IconButton(onClick = {
                    typing = !typing
                }) {
                    // The icon shows the mode a tap switches to: the mic while typing and the
                    // keyboard while in voice mode.
                    Icon(
                        painterResource(if (typing) R.drawable.ic_mic else R.drawable.ic_keyboard),
                        contentDescription = if (typing) "Talk instead" else "Type instead",
                        tint = ink,
                    )
                }
            }
        }
    }
}

@Composable
fun TurnBubble(turn: Turn, onDark: Boolean) {
    val user = turn.fromUser
    // Bubble colours come from two flags. User turns use translucent white on dark and the primary
    // colour on light. Assistant turns use near-opaque white on dark and surfaceVariant on light.
    val bg = when {
        user && onDark -> Color.White.copy(alpha = 0.16f)
        user -> MaterialTheme.colorScheme.primary
        onDark -> Color.White.copy(alpha = 0.92f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Text colours pair with the backgrounds above, with a fixed dark colour for assistant bubbles
    // on a dark background.
    val fg = when {
        user && onDark -> Color.White
        user -> MaterialTheme.colorScheme.onPrimary
        onDark -> Color(0xFF1B1A21)
        else -> MaterialTheme.colorScheme.onSurface
    }
    // User turns align to the end and assistant turns to the start. Each bubble is capped at 300dp
    // wide and clipped to rounded corners before its background is drawn.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start) {
        Text(turn.text, color = fg, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(20.dp)).background(bg).padding(horizontal = 16.dp, vertical = 11.dp))
    }
}

@Composable
fun OrbButton(size: Dp, onClick: () -> Unit) {
    // Draws the orb at rest (Idle state, level 0) inside a clickable that is clipped to a circle.
    Box(Modifier.size(size).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        BaddeOrb(VoiceState.Idle, 0f, Modifier.size(size))
    }
}

/**
 * Data holder with the fields friend, last, at and unread; as a data class it compares and copies
 * by all four.
 */
data class Conversation(val friend: Friend, val last: String, val at: String, val unread: Int)
