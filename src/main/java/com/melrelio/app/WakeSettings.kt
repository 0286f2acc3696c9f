/*
 * Reads and writes wake-word preferences in one private SharedPreferences file, applying writes
 * asynchronously. Sensitivity is kept both as a named preset and as a 0–1 level, and the level
 * falls back to a value taken from the preset until a level is saved. The threshold method turns
 * that level into the confidence a match must reach.
 */
package com.melrelio.app

import android.content.Context
import android.content.SharedPreferences

/** Persisted wake-word preferences. */
object WakeSettings {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)

    fun enabled(c: Context): Boolean = prefs(c).getBoolean("wake_enabled", false)
    fun setEnabled(c: Context, on: Boolean) = prefs(c).edit().putBoolean("wake_enabled", on).apply()

    /**
     * When nothing is stored, the default name "Badde" is returned.
     */
    fun assistantName(c: Context): String = prefs(c).getString("assistant_name", "Badde") ?: "Badde"
    fun setAssistantName(c: Context, name: String) = prefs(c).edit().putString("assistant_name", name).apply()

    /**
     * An unknown stored name falls back to Normal instead of throwing.
     */
    fun sensitivity(c: Context): Sensitivity =
        runCatching { Sensitivity.valueOf(prefs(c).getString("wake_sensitivity", "Normal")!!) }
            .getOrDefault(Sensitivity.Normal)

    fun setSensitivity(c: Context, s: Sensitivity) =
        prefs(c).edit().putString("wake_sensitivity", s.name).apply()

    /**
     * Sensitivity as a 0.0 (harder to wake) – 1.0 (hair-trigger) level, so
     * the slider is finer than the three presets. Seeded from the preset.
     */
    fun sensitivityLevel(c: Context): Float =
        prefs(c).getFloat(
            "wake_level",
            when (sensitivity(c)) {
                Sensitivity.Low -> 0.10f
                Sensitivity.Normal -> 0.60f
                Sensitivity.High -> 0.90f
            },
        )

    /**
     * Clamping keeps the threshold between 0.65 and 0.15; for example, level 0.6 gives 0.65 − 0.3
     * = 0.35.
     */
    fun setSensitivityLevel(c: Context, v: Float) =
        prefs(c).edit().putFloat("wake_level", v.coerceIn(0f, 1f)).apply()

    /** The per-phrase confidence the detector must clear to wake. */
    fun threshold(c: Context): Double = 0.65 - sensitivityLevel(c) * 0.5

    fun learned(c: Context): List<String> =
        prefs(c).getStringSet("wake_learned", emptySet())!!.toList()
    /**
     * Phrases are stored as a set, so duplicates collapse and their order is not kept.
     */
    fun setLearned(c: Context, phrases: Collection<String>) =
        prefs(c).edit().putStringSet("wake_learned", phrases.toSet()).apply()

}
