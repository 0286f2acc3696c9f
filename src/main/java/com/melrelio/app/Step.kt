package com.melrelio.app

import android.content.Context

/**
 * A setup step: what it asks for, why, whether it can be skipped, how to tell it is done and
 * how to open it.
 */
data class Step(
    val title: String,
    val why: String,
    val optional: Boolean,
    val isDone: (Context) -> Boolean,
    val open: (Context) -> Unit,
)
