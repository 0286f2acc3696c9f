package com.melrelio.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class VoicePickerDisposable(
    private val engine: Ref.ObjectRef<TextToSpeech?>,
) :
    DisposableEffectResult {
    override fun dispose() {
        // Shuts down whatever engine the ref holds when disposed, if any.
        engine.element?.shutdown()
    }
}
