/*
 * Drives the Settings screen of the launched app through Compose semantics: wake-phrase training,
 * the wake-word switch, scheduled news, router and PC devices, and the voice sample. Each test
 * signs in, launches and opens Settings, then finds controls by their visible text and scrolls to
 * them first. Results are checked in three places: text on screen, state the app keeps in
 * WakeSettings or the backend, and the services or activities that Robolectric records as started
 * or stopped.
 */
package com.melrelio.app

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.vosk.android.SpeechService

/** Settings (job 14) and its devices (job 15), reached from Home's Settings icon. */
class SettingsTest : AppTest() {
    private val app get() = context as Application

    /**
     * Creates an empty final.mdl under the "am" folder of the model directory. The switch test
     * shows that the switch is refused without this file and accepted once it exists.
     */
    private fun modelReady() = File(WakeModel.dir(context), "am").apply { mkdirs() }.resolve("final.mdl").createNewFile()

    private fun signedInSettings() {
        signIn()
        launch()
        openSettings()
    }

    /**
     * Takes the first node whose text contains the label, because a field's label and its typed
     * text can give more than one match.
     */
    private fun type(label: String, text: String) =
        compose.onAllNodesWithText(label, substring = true)[0].performScrollTo().performTextInput(text)

    /** The radio button just before [label]. */
    private fun radio(label: String) {
        // Puts the selectable nodes and the label's node into one list in screen order, so the
        // node just before the label is its radio button. If the label is missing, indexOfFirst
        // gives -1 and the index -2 fails.
        val nodes = compose.onAllNodes(isSelectable() or hasText(label))
        nodes[nodes.fetchSemanticsNodes().indexOfFirst { hasText(label).matches(it) } - 1].performScrollTo().performClick()
    }

    @Test fun trainingKeepsAUsablePhraseUntilForgotten() {
        modelReady()
        // A trainer closed while its model loads never starts listening.
        var late: String? = null
        // listenOnce is registered and the trainer is closed straight away, before its model can
        // finish loading.
        WakeTrainer(context).apply { listenOnce { late = it }; close() }
        val main = shadowOf(Looper.getMainLooper())
        // Spins until the main looper has a pending task, so the idle below runs whatever the
        // closed trainer posted.
        while (main.isIdle) Thread.sleep(5)
        SpeechService.hear("hey you")
        main.idle()
        assertEquals(null, late)
        SpeechService.silence()
        signedInSettings()
        // A phrase that does not start with "hey" gets a hint instead of being learned; the next
        // phrase is learned, and it is the only one stored.
        SpeechService.hear("good morning")
        scrollClick("Start")
        await("Start with \"hey\"")
        SpeechService.hear("hey there")
        scrollClick("Start")
        await("Learned: hey there")
        assertEquals(listOf("hey there"), WakeSettings.learned(context))
        scrollClick("Forget learned")
        until { WakeSettings.learned(context).isEmpty() }
    }

    @Test fun wakeSwitchStartsTheServiceOnlyWithAVerifiedModel() {
        signedInSettings()
        val switch = compose.onAllNodes(isToggleable())[0]
        switch.performClick()
        // With no model file, the switch stays off and no service is started.
        await("failed its integrity check")
        assertFalse(WakeSettings.enabled(context))
        assertEquals(null, shadowOf(app).nextStartedService)
        modelReady()
        switch.performClick()
        until { WakeSettings.enabled(context) }
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Off stops the service (and so its notification), not only its listening.
        switch.performClick()
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test fun scheduledNewsIsListedAndRemoved() {
        signedInSettings()
        type("Topic, e.g.", "finance")
        scrollClick("Add")
        await("Added: Finance news every day at 07:00")
        // After Add the backend holds one task; Remove must delete it on the server as well as
        // from the screen.
        assertEquals(1, backend.state("ann@example.com").getJSONArray("tasks").length())
        scrollClick("Remove")
        until { backend.state("ann@example.com").getJSONArray("tasks").length() == 0 }
    }

    @Test fun routerIsControlledAndRebootWaitsForTheScreenLock() {
        signedInSettings()
        // Chooses the Router kind and then the RouterOS API method before filling in the fields
        // for that method.
        radio("Router")
        radio("RouterOS API")
        type("Name", "Gateway")
        type("Address", "router.example")
        type("Username", "admin")
        type("Password", "secret12")
        scrollClick("Add device")
        await("Online · router.example:8728")
        scrollClick("Users online")
        await("1 devices online: this phone.")
        scrollClick("Reboot")
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals(ConfirmActivity::class.java.name, confirm.component?.className)
        // Cancelled first, then confirmed: only the confirmed reboot reaches the router.
        val answers = listOf<Pair<() -> Unit, String>>(
            ShadowBiometricPrompt::cancelCurrentSession to "Cancelled.",
            ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully to "Rebooting Gateway.",
        )
        // Each answer runs in a new launch of the same confirm intent, so the cancelled attempt
        // cannot carry over into the confirmed one.
        for ((answer, toast) in answers) {
            ActivityScenario.launch<ConfirmActivity>(confirm).use {
                // A rotation recreates the activity, which prompts again.
                val first = ShadowBiometricPrompt.getCurrentPrompt()
                it.recreate()
                // Waits for a prompt object that differs from the first one, which proves the
                // recreated activity prompted again.
                until { ShadowBiometricPrompt.getCurrentPrompt().let { p -> p != null && p !== first } }
                answer()
                until { ShadowToast.getTextOfLatestToast() == toast }
            }
        }
        scrollClick("Status")
        // A count of exactly one reboot shows that the cancelled attempt never reached the router.
        await("rebooted 1 times")
        // A delete the server refuses says why.
        TokenStore(context).save("expired")
        scrollClick("Remove")
        await("Please sign in again.")
    }

    @Test fun addingAPcShowsItsAgentScript() {
        signedInSettings()
        type("Name", "Desk")
        scrollClick("Add device")
        // The script must contain the backend's url and an agent token that starts with "agent-".
        // The dollar sign is escaped so that Kotlin keeps it as literal text.
        await("MELRELIO_API = \"${backend.url}\"\n\$env:MELRELIO_AGENT_TOKEN = \"agent-")
    }

    @Test fun hearItSpeaksTheSample() {
        signedInSettings()
        scrollClick("Hear it")
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The most recent TextToSpeech instance is the one Hear it used, and it must have spoken
        // VoiceStyle.SAMPLE.
        assertEquals(VoiceStyle.SAMPLE, shadowOf(tts).lastSpokenText)
    }
}
