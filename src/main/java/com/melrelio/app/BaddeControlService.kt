package com.melrelio.app

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Phone control: the accessibility service that performs Badde's global actions (back, recents,
 * lock, screenshot). It watches no events; it only acts when asked.
 */
class BaddeControlService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        @Volatile private var running: BaddeControlService? = null

        /** Lock the screen; negative where this Android version can't. */
        val LOCK = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) GLOBAL_ACTION_LOCK_SCREEN else -1

        /** Take a screenshot; negative where this Android version can't. */
        val SCREENSHOT = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) GLOBAL_ACTION_TAKE_SCREENSHOT else -1

        /** Is Phone control switched on under Accessibility (or already running)? */
        fun enabled(context: Context): Boolean {
            if (running != null) return true
            val me = ComponentName(context, BaddeControlService::class.java)
            val flat = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            return flat.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        fun openSettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** Performs the global [action] on the running service; false when it isn't running. */
        fun perform(action: Int): Boolean = action >= 0 && running?.performGlobalAction(action) == true
    }
}
