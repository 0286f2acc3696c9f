package com.melrelio.app

import android.content.Context

/** The signed-in session's bearer token, kept in the app's preferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)

    /** Null when signed out. */
    fun token(): String? = prefs.getString("token", null)

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()
}
