package com.melrelio.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Sends a Badde turn for [text]. Text that [CommandParser] does not recognise is
 * posted to the server and the last returned message is added to [lines]. A
 * recognised command is answered on the device instead, and its reply may launch
 * another app.
 */
suspend fun sendBaddeMessage(
    text: String,
    api: ApiClient,
    token: String,
    lines: SnapshotStateList<BaddeLine>,
    onSessionEnded: () -> Unit,
    context: Context,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Every exit path, including cancellation, passes through the finally below, so the sending
    // flag is always cleared.
    try {
        if (CommandParser.parse(text) is Command.Unknown) {
            val data = api.post("/badde/messages", token, JSONObject().put("text", text))
            val messages = data.getJSONArray("messages")
            // Only the last message is shown. An empty array gives index -1, which throws and ends
            // in the generic error text.
            lines += parseBaddeLine(messages.getJSONObject(messages.length() - 1))
        } else {
            val result = withContext(Dispatchers.IO) { baddeReply(context, text) }
            lines += BaddeLine(mine = false, text = result.speak, links = emptyList())
            // A reply whose launch target cannot be opened still keeps its spoken line, and no
            // error is shown.
            result.followUp?.let { runCatching { context.startActivity(it) } }
        }
    } catch (e: ApiException) {
        if (e.isUnauthorized) {
            onSessionEnded()
        } else {
            error.value = e.message
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed send by the catch
        // below.
        throw e
    } catch (e: Exception) {
        error.value = "Something went wrong. Please try again."
    } finally {
        sending.value = false
    }
}
