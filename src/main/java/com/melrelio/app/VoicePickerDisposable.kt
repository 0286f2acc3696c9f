/*
 * Compose dispose hook that shuts down the held text-to-speech engine when its effect ends; null
 * skips shutdown.
 */
package com.melrelio.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VoicePickerDisposable(
    private val engine: MutableState<TextToSpeech?>,
) :
    DisposableEffectResult {
    override fun dispose() {
        engine.value?.shutdown()
    }
}
