package com.melrelio.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A reminder notification's Done / Partly / Missed: posts that check-in and clears the notification. */
class CheckInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("reminderId") ?: return
        val status = intent.getStringExtra("status") ?: return
        context.getSystemService(NotificationManager::class.java).cancel(id.hashCode())
        val token = TokenStore(context).token() ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { ApiClient().post("/reminders/$id/check-ins", token, JSONObject().put("status", status)) }
            } finally {
                pending.finish()
            }
        }
    }
}
