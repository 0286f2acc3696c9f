package com.melrelio.app

import androidx.compose.runtime.mutableIntStateOf

/**
 * Counts shown on the tab bar; [remindersVersion] bumps when reminders change, [messagesVersion]
 * when friends' messages arrive (a narrated one is read at once and leaves [unread] as it was).
 */
object Badges {
    val badde = mutableIntStateOf(0)
    val unread = mutableIntStateOf(0)
    val requests = mutableIntStateOf(0)
    val remindersVersion = mutableIntStateOf(0)
    val messagesVersion = mutableIntStateOf(0)
}
