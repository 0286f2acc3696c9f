package com.melrelio.app

import androidx.compose.runtime.mutableIntStateOf

/** Counts shown on the tab bar; [remindersVersion] bumps when reminders change. */
object Badges {
    val badde = mutableIntStateOf(0)
    val unread = mutableIntStateOf(0)
    val requests = mutableIntStateOf(0)
    val remindersVersion = mutableIntStateOf(0)
}
