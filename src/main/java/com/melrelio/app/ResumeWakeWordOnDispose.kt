/*
 * Compose dispose hook that resumes the wake-word service when its effect leaves composition.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ResumeWakeWordOnDispose(private val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        WakeWordService.resume(ctx)
    }
}
