package com.melrelio.app

import android.content.Context

object UserName {
    private fun p(c: Context) = c.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)

    fun get(c: Context) = p(c).getString("user_name", "") ?: ""

    /** Stores the first name only, so "Jane Doe" becomes just "Jane". */
    fun set(c: Context, full: String?) {
        // Null or blank input stores ""; "  Jane Doe " is stored as "Jane".
        p(c).edit().putString("user_name", full?.trim()?.substringBefore(' ') ?: "").apply()
    }

    /** On by default. */
    fun announcements(c: Context) = p(c).getBoolean("announce_messages", true)

    fun setAnnouncements(c: Context, on: Boolean) {
        p(c).edit().putBoolean("announce_messages", on).apply()
    }
}
