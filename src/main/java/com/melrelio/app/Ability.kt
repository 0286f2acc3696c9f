package com.melrelio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** What a reply can ask the user to grant, with the text of its grant button. */
enum class Ability(val label: String) {
    Notifications("Allow notification access"),
    Control("Turn on phone control"),
    Calendar("Allow calendar"),
    CallLog("Allow call log"),
    Contacts("Allow contacts"),
    Phone("Allow phone calls");

    /** The runtime permission behind this ability, or null for a special grant. */
    val permission: String?
        get() = when (this) {
            Notifications, Control -> null
            Calendar -> Manifest.permission.READ_CALENDAR
            CallLog -> Manifest.permission.READ_CALL_LOG
            Contacts -> Manifest.permission.READ_CONTACTS
            Phone -> Manifest.permission.CALL_PHONE
        }

    fun granted(context: Context): Boolean = when (this) {
        Notifications -> MessageStore.isListenerEnabled(context)
        Control -> BaddeControlService.enabled(context)
        else -> context.checkSelfPermission(permission!!) == PackageManager.PERMISSION_GRANTED
    }
}
