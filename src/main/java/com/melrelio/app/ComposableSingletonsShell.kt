/*
 * Top-level composable lambdas holding fixed pieces of UI (icons, button labels, section headers
 * and hint texts) that other screens pass in as slot content. Each one is a val created once, so
 * callers get the same lambda instance every time instead of building a new one on each
 * recomposition. The receiver type shows where each fits: RowScope ones go in row-based slots,
 * LazyItemScope ones in lazy list items, and plain ones in icon or label slots. None takes
 * parameters; the only value that can change is the count read from Badges.
 */
package com.melrelio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Draws nothing when invoked, so it can fill a composable slot that must be supplied but should
 * show no UI.
 */
val emptyContent: @Composable () -> Unit =
      {
      }

val backIcon: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_back), contentDescription = "Back")
      }

val dismissIcon: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_close), contentDescription = "Dismiss")
      }

val settingsIcon: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_settings), contentDescription = "Settings")
      }

/**
 * The RowScope receiver means this can only be invoked from inside a row scope, such as a content
 * lambda that lays its children out horizontally.
 */
val updateNowButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Update now")
      }

/**
 * Same drawable and content description as settingsIcon.
 */
val settingsIconAlt: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_settings), contentDescription = "Settings")
      }

/**
 * The enclosing row lays these out left to right: an 18 dp icon, a 6 dp gap, then the label. The
 * icon's contentDescription is null, so accessibility services announce only the "Plan" text
 * rather than reading it twice.
 */
val planButton: @Composable RowScope.() -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_plus), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = "Plan")
      }

/**
 * The color is looked up from the current MaterialTheme at composition time, so the hint follows
 * theme changes.
 */
val noRoutinesText: @Composable LazyItemScope.() -> Unit =
      {
        Text("No routines yet. Tap Plan, tell Badde a goal, and approve a schedule that fits your week.", modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
      }

val calendarTitle: @Composable LazyItemScope.() -> Unit =
        {
          Text(text = "On your calendar (next 7 days)", modifier = Modifier.padding(start = 20.dp, top = 8.dp), style = MaterialTheme.typography.titleMedium)
        }

val allowButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Allow")
      }

val nothingOnCalendarText: @Composable LazyItemScope.() -> Unit =
        {
          Text(text = "Nothing on your calendar this week.", modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

val spacer24: @Composable LazyItemScope.() -> Unit =
        {
          Spacer(modifier = Modifier.height(24.dp))
        }

val inboxHeader: @Composable LazyItemScope.() -> Unit =
      {
        Header(title = "Inbox", subtitle = "Badde and your friends")
      }

/**
 * Badges.badde.intValue is read inside the lambda, so the number is fetched again each time this
 * content composes rather than being fixed when the val is created.
 */
val badgeCount: @Composable RowScope.() -> Unit =
      {
        Text(text = Badges.badde.intValue.toString())
      }

/**
 * fillMaxWidth comes before padding, so the bar first takes the full width and is then inset by 20
 * dp on every side. No progress value is passed, so Material3 draws it as indeterminate.
 */
val linearProgress: @Composable LazyItemScope.() -> Unit =
        {
          LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(20.dp))
        }

val findFriendsButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Find friends")
      }

val sendIcon: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_send), contentDescription = "Send")
      }

val friendsHeader: @Composable LazyItemScope.() -> Unit =
      {
        Header(title = "Friends", subtitle = "People whose Badde talks to yours")
      }

val nameLabel: @Composable () -> Unit =
      {
        Text(text = "Your name (Badde greets you with it)")
      }

val handleLabel: @Composable () -> Unit =
      {
        Text(text = "@handle (friends find you by it)")
      }

val assistantNameLabel: @Composable () -> Unit =
      {
        Text(text = "Your assistant's name")
      }

val saveButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Save")
      }

val handleOrEmailLabel: @Composable () -> Unit =
      {
        Text(text = "@handle or email")
      }

/**
 * Uses the same plus drawable as planButton, but with a content description because here the icon
 * stands alone.
 */
val sendRequestIcon: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_plus), contentDescription = "Send request")
      }

val shareHandleButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Share my @handle")
      }

val requestsTitle: @Composable LazyItemScope.() -> Unit =
        {
          Text(text = "Requests", modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleMedium)
        }

val acceptButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Accept")
      }

val declineButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Decline")
      }

val yourFriendsTitle: @Composable LazyItemScope.() -> Unit =
        {
          Text(text = "Your friends", modifier = Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleMedium)
        }

val noFriendsText: @Composable LazyItemScope.() -> Unit =
        {
          Text("No friends yet. Share your @handle so people can add you.", modifier = Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

val messageButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Message")
      }

val removeButton: @Composable RowScope.() -> Unit =
      {
        Text(text = "Remove")
      }

/**
 * Same 24 dp vertical gap as spacer24.
 */
val spacer24Alt: @Composable LazyItemScope.() -> Unit =
        {
          Spacer(modifier = Modifier.height(24.dp))
        }

/**
 * The backslash-escaped quotes put literal quote marks around the example request in the displayed
 * text.
 */
val chatHintText: @Composable LazyItemScope.() -> Unit =
        {
          Text("Say hi, or ask for updates like \"let me know finance news every morning\".", modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

val typingText: @Composable LazyItemScope.() -> Unit =
        {
          Text("Badde is typing…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

val messageBaddeText: @Composable () -> Unit =
      {
        Text(text = "Message Badde")
      }

/**
 * Same drawable and content description as sendIcon.
 */
val sendIconAlt: @Composable () -> Unit =
      {
        Icon(painterResource(id = R.drawable.ic_send), contentDescription = "Send")
      }
