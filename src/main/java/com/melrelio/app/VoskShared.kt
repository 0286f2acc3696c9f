package com.melrelio.app

import android.content.Context
import org.vosk.Model

/** One Vosk model instance, loaded once from the wake model directory and shared. */
object VoskShared {
    @Volatile private var loaded: Model? = null

    @Synchronized
    fun model(context: Context): Model? {
        // @Synchronized makes concurrent first calls build only one Model; @Volatile lets cached()
        // read without the lock.
        loaded?.let { return it }
        if (!WakeModel.isReady(context)) return null
        // A failed load stores null, so the next call tries again.
        return runCatching { Model(WakeModel.dir(context).absolutePath) }
            .getOrNull().also { loaded = it }
    }

    /** The loaded model, or null if not loaded yet. */
    fun cached(): Model? = loaded
}
