package com.melrelio.app

/**
 * Live, in-memory wake-word diagnostics: what was last heard, with what
 * confidence, when, and whether it was accepted.
 */
object WakeDiagnostics {
    /**
     * Each field is written separately, so a reader may see values from different events.
     */
    @Volatile var lastHeard: String = ""
    @Volatile var lastConfidence: Double = 0.0
    @Volatile var lastAccepted: Boolean = false
    @Volatile var lastAt: Long = 0L
    @Volatile var listening: Boolean = false
}
