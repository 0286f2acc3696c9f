/*
 * Draws one line of a lazy list: the line's text as a turn bubble, then its links in a wrapping
 * row.
 */
package com.melrelio.app

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.BaddeLineItem(
    index: Int,
    items: List<BaddeLine>,
    context: Context,
) {
    // The index must lie within items, or the lookup throws.
    val line = items[index]
    Column {
        TurnBubble(Turn(line.mine, line.text), false)
        // Lines without links get no row, so no extra top padding appears.
        if (line.links.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) { BaddeLineLinks(line, context) }
        }
    }
}
