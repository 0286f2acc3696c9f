/*
 * Compose dispose hook that always closes the trainer, then resumes the wake-word service only if
 * step is above zero.
 */
package com.melrelio.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

internal class WakeTrainingDisposable(
    private val trainer: WakeTrainer,
    private val context: Context,
    private val step: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        trainer.close()
        if (step.intValue > 0) WakeWordService.resume(context)
    }
}
