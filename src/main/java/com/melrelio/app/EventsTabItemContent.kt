/*
 * Draws one reminder as a card in a lazy list, showing its title, its recurrence and
 * next-occurrence labels, and three outcome buttons. The list, current time, coroutine scope,
 * token, API client and shared message state come in through the constructor, and invoke picks the
 * item by list index. Each button starts postEventCheckIn on the given scope with its status. The
 * token, onSessionEnded callback and info state are passed along to that call. now must be set
 * before any card is composed.
 */
package com.melrelio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventsTabItemContent(
    private val items: List<ReminderSpec>,
    private val now: ZonedDateTime?,
    private val scope: CoroutineScope,
    private val token: String,
    private val onSessionEnded: () -> Unit,
    private val api: ApiClient,
    private val info: MutableState<String?>
){
   @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index is the list position and must lie within items, or this throws.
        val spec = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(spec.title, style = MaterialTheme.typography.titleSmall)
                // nextLabel is given now!!, so composing a card while now is null throws a
                // NullPointerException.
                Text(
                    "${spec.recurrenceLabel()} · Next: ${spec.nextLabel(now!!)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // One button per session outcome: status sent to the server, label shown
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each tap launches its own coroutine and returns at once. Any result or
                    // follow-up comes from postEventCheckIn through the info state and the
                    // onSessionEnded callback it receives.
                    listOf("completed" to "Done", "partially_completed" to "Partly", "missed" to "Missed").forEach { (status, label) ->
                        OutlinedButton(onClick = {
                            scope.launch { postEventCheckIn(api, spec, token, status, onSessionEnded, info) }
                        }) { Text(label) }
                    }
                }
            }
        }
    }
}
