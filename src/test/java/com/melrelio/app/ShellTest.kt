/*
 * Walks the app's shell from a cold launch: email and Google sign-in, setup and the legal gate,
 * the starting tab, a typed question on the Badde tab, and the ways a session ends. Before each
 * launch, state is seeded through TokenStore, shared preferences, the backend and Robolectric
 * shadows, which decides the screen the app opens on. Checks read both the screen and what was
 * stored, such as the saved token and the backend's user record.
 */
package com.melrelio.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melrelio.stubs.ShadowCredentialManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

/** Jobs 1-5: sign-in, first run and legal gates, the tabs, the Badde tab, session ends and the account. */
class ShellTest : AppTest() {
    /**
     * This text marks the sign-in screen and is also the label of the Google button that the tests
     * click.
     */
    private val signInScreen = "Continue with Google"
    /**
     * This text marks Home.
     */
    private val home = "Tap the orb to talk to Badde."

    /**
     * onNodeWithText needs exactly one match, so the field's text must be unique on the screen.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    private fun assertSignedOut() {
        await(signInScreen)
        // A sign-out must clear the stored token as well as showing the sign-in screen.
        assertNull(TokenStore(context).token())
    }

    @Test fun emailRegistrationReachesSetupThenSkipReachesHome() {
        launch()
        scrollClick("Use email instead")
        type("Email", "bo@example.com")
        type("Password", "password1")
        scrollClick("New here? Create an account")
        scrollClick("Create account")
        await("Let's set Badde up")
        scrollClick("Skip for now")
        // An email account has not consented yet, so the legal gate comes up over Home.
        await("Before you continue")
        compose.onNode(isToggleable()).performClick()
        click("I agree")
        await(home)
        assertEquals("bo@example.com", backend.state("bo@example.com").getJSONObject("user").getString("email"))
    }

    @Test fun newerLegalVersionAskedAgainThenHome() {
        signIn()
        // Raising the backend's legal version above the one the account agreed to brings the gate
        // back, even for a signed-in user.
        backend.legalVersion = "2026-02"
        launch()
        await("Before you continue")
        compose.onNodeWithText("I agree").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        click("I agree")
        await(home)
        assertEquals("2026-02", backend.state("ann@example.com").getJSONObject("user").getString("legalVersion"))
    }

    /** A cancelled Google sheet leaves the screen as it was, with no error; a picked account signs in. */
    @Test fun googleSignInCancelledThenDone() {
        launch()
        click(signInScreen)
        compose.waitForIdle()
        // Only one node mentions Google, so cancelling added no error text that names it.
        assertEquals(1, compose.onAllNodesWithText("Google", substring = true).fetchSemanticsNodes().size)
        assertNull(TokenStore(context).token())
        // Setting an account on the credential shadow makes the next sheet return that account
        // instead of being cancelled.
        ShadowCredentialManager.account = "ann@example.com"
        click(signInScreen)
        await("Let's set Badde up")
        assertTrue(TokenStore(context).token() != null)
    }

    @Test fun openTabNamesTheStartingTab() {
        signIn()
        launch("open_tab" to "inbox")
        // This text is the Badde row shown on the Inbox tab, so finding it shows that open_tab
        // chose the starting tab.
        await("Updates and answers from Badde")
    }

    @Test fun typedQuestionInBaddeTabGetsAnswer() {
        signIn()
        launch()
        click("Badde")
        compose.onNode(hasSetTextAction()).performTextInput("what time is it")
        // The IME action sends the question, since no Send button is pressed here.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitUntil(10_000) {
            // The time answer may use either wording, so both are accepted.
            listOf("It's ", "Right now it's ").any {
                compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun unknownTokenReturnsToSignIn() {
        // The backend does not know this token, and onboarding is marked done so setup is skipped.
        // The session must therefore end on the app's first call.
        TokenStore(context).save("tok-unknown")
        context.getSharedPreferences("melrelio_prefs", 0).edit().putBoolean("onboarded", true).apply()
        launch()
        assertSignedOut()
    }

    @Test fun settingsLegalLinkThenSignOut() {
        signIn()
        launch()
        openSettings()
        scrollClick("Terms")
        val view = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Only the path is checked, so the host of the legal page is free to change.
        assertTrue(view.dataString!!.endsWith("/terms"))
        scrollClick("Sign out")
        assertSignedOut()
    }

    @Test fun deleteAccountNeedsDeleteTypedThenSignsOut() {
        signIn()
        launch()
        openSettings()
        scrollClick("Delete account")
        await("Delete your account?")
        // Delete stays disabled until the word is typed into the field labelled DELETE.
        compose.onNodeWithText("Delete").assertIsNotEnabled()
        type("DELETE", "DELETE")
        click("Delete")
        assertSignedOut()
        // Reading the deleted account's state throws, which proves the backend removed the
        // account.
        assertTrue(runCatching { backend.state("ann@example.com") }.isFailure)
    }

    /** Every grant given and the voice model on disk: Finish starts the wake-word service. */
    @Test fun finishingSetupStartsWakeWord() {
        TokenStore(context).save(backend.account("ann@example.com"))
        val app = context as Application
        // Every grant and system setting is given in advance, so Finish setup leads straight to
        // Home.
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALENDAR,
        )
        // Notification listener access is given under the system setting by the component's short
        // name.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.MessageListenerService")
        ShadowSettings.setCanDrawOverlays(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Creates the model file the wake-word service needs before it can be started.
        File(WakeModel.dir(app), "am").mkdirs()
        File(WakeModel.dir(app), "am/final.mdl").createNewFile()
        launch()
        scrollClick("Finish setup")
        await(home)
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
