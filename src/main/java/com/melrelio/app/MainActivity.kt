package com.melrelio.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Make sure the reminder notification channel exists.
        ensureReminderChannel(this)
        // Restart the wake-word service when the launching intent asks for it.
        resumeWakeIfAsked(intent)
        // The tab to open, if the launching intent names one — null otherwise.
        val openTab = intent?.getStringExtra("open_tab")
        setContent { BaddeTheme { MelreLioApp(openTab) } }
    }

    /**
     * When the activity is already running, only the wake-word request is re-read; "open_tab" is
     * not.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        resumeWakeIfAsked(intent)
    }

    private fun resumeWakeIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra("resume_wake", false) == true &&
            WakeSettings.enabled(this) && WakeModel.isReady(this)
        ) {
            // A failure to start the service is swallowed so that opening the app never crashes
            // because of it.
            runCatching { WakeWordService.start(this) }
        }
    }
}
