package com.melrelio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** UpdateWatcher's alarm: checks for a new version and notifies once per version. */
class UpdateCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { UpdateWatcher.checkAndNotify(context.applicationContext) } finally { pending.finish() }
        }
    }
}
