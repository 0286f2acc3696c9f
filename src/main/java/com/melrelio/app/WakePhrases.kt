package com.melrelio.app

import android.content.Context
import org.json.JSONObject

/**
 * The phrase set the detector listens for. Built from the global "Badde"
 * phrases plus the user's chosen [WakeSettings.assistantName], plus any
 * learned phrases.
 */
object WakePhrases {
    private val badde = listOf("hey body", "hey bada", "hey baddie")

    /** The concrete phrases for this user. */
    fun forName(context: Context): List<String> {
        // Letters and spaces only, lowercase, to match Vosk transcripts; "R2-D2" becomes "rd".
        val name = WakeSettings.assistantName(context).lowercase()
            .replace(Regex("[^a-z ]"), "").trim()
        // Names already covered by the built-in phrases add nothing.
        val mine = if (name.isNotBlank() && name !in setOf("badde", "baddie", "buddy", "body", "bada")) {
            listOf("hey $name", "okay $name")
        } else emptyList()
        // Duplicates are dropped so the grammar lists each phrase once.
        return (badde + mine + WakeSettings.learned(context)).distinct()
    }

    /**
     * The recognizer grammar: exactly these phrases plus `[unk]` (Vosk's
     * rejection bucket), as a JSON array.
     */
    fun grammar(context: Context): String =
        org.json.JSONArray(forName(context) + "[unk]").toString()

    /**
     * Did this Vosk result JSON match confidently enough to wake? Reads the
     * per-word confidence from the accepted transcript and applies the
     * sensitivity threshold (harder wake while music plays).
     * Also records the decision for diagnostics.
     */
    fun matches(resultJson: String, context: Context, musicPlaying: Boolean): Boolean {
        val obj = runCatching { JSONObject(resultJson) }.getOrNull() ?: return false
        val heard = obj.optString("text").trim()
        if (heard.isEmpty() || heard == "[unk]") return false
        // Grammar-constrained Vosk gives per-word confidences; the phrase
        // confidence is the floor of the words after the first (the first
        // word alone counts for a one-word result). No words means full
        // confidence.
        val words = obj.optJSONArray("result")
        // The first word is skipped when there are more; confidences 0.4, 0.8, 0.7 give 0.7.
        val score = if (words == null || words.length() == 0) 1.0 else
            (1 until words.length())
                .minOfOrNull { words.getJSONObject(it).optDouble("conf", 0.0) }
                ?: words.getJSONObject(0).optDouble("conf", 0.0)
        // Level 0.6 gives 0.35; with music playing the bar becomes 0.55.
        val threshold = WakeSettings.threshold(context) + if (musicPlaying) 0.2 else 0.0
        // A confident result still fails unless the whole transcript is one of this user's
        // phrases.
        val ok = heard in forName(context) && score >= threshold
        WakeDiagnostics.lastHeard = heard
        WakeDiagnostics.lastConfidence = score
        WakeDiagnostics.lastAt = System.currentTimeMillis()
        WakeDiagnostics.lastAccepted = ok
        return ok
    }

    fun display(context: Context): String {
        val n = WakeSettings.assistantName(context)
        return "Hey ${if (n.isBlank()) "Badde" else n}"
    }
}
