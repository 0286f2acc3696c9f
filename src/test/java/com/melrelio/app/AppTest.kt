package com.melrelio.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrelio.stubs.BackendStub
import com.melrelio.stubs.ShadowCredentialManager
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.vosk.android.SpeechService

/**
 * Base of the job tests: the backend stand-in runs on 127.0.0.1 with the app pointed at it;
 * [signIn] makes an account there and saves its token as the app would; [launch] starts
 * MainActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var backend: BackendStub
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startBackend() {
        backend = BackendStub().install()
        ShadowCredentialManager.account = null
        SpeechService.silence()
    }

    @After fun stopBackend() {
        scenario?.close()
        backend.stop()
    }

    /** Signs [email] in past first-run setup; returns the token. */
    fun signIn(email: String = "ann@example.com"): String = backend.account(email).also {
        TokenStore(context).save(it)
        context.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).apply()
    }

    fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }

    /** Waits until [text] shows (as a substring), up to [ms]. */
    fun await(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        await(text)
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /** [click] for screens longer than the test window: scrolls [text] into view first. */
    fun scrollClick(text: String) {
        await(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /** From Home, opens the Settings page. */
    fun openSettings() {
        await("Tap the orb to talk to Badde.")
        compose.onNodeWithContentDescription("Settings").performClick()
        await("Sign out")
    }

    /** Waits for [done], running the main looper's work (Dispatchers.Main) meanwhile. */
    fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
}
