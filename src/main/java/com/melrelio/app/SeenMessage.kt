package com.melrelio.app

import android.app.Notification

/**
 * A message seen in another app's notification. [at] is epoch millis; [reply] is the
 * notification's reply action, when it has one.
 */
data class SeenMessage(
    val app: String,
    val sender: String,
    val conversation: String,
    val text: String,
    val at: Long,
    val reply: Notification.Action?,
)
