/*
 * Stores a chosen text-to-speech voice name in shared preferences, lists and labels installed
 * voices in a fixed set of languages, and applies fixed rate and pitch plus a voice to an engine.
 * apply reads the name saved by select, and falls back to the best installed offline English
 * voice, preferring the device's default locale, when no name is saved or the saved one matches no
 * current voice.
 */
package com.melrelio.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/** Speech rate and pitch tuning and a voice catalogue for the TTS engine. */
object VoiceStyle {
    /**
     * Both values are below the engine's normal 1.0, so speech comes out slightly slower and
     * lower.
     */
    private const val RATE = 0.92f
    private const val PITCH = 0.95f

    private fun p(c: Context) = c.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE)

    fun selected(c: Context): String? = p(c).getString("tts_voice", null)
    /**
     * Passing null removes the stored name, which sends apply to its fallback.
     */
    fun select(c: Context, voiceName: String?) =
        p(c).edit().putString("tts_voice", voiceName).apply()

    private val accentLanguages = setOf("en", "es", "zh", "hi", "fr", "pt", "sw", "ar")

    /**
     * Installed voices in the supported accent languages: English first,
     * then by accent name, best quality first, offline before online.
     */
    fun choices(tts: TextToSpeech): List<Voice> =
        (runCatching { tts.voices }.getOrNull() ?: emptySet()).filter {
            it.locale.language in accentLanguages && "notInstalled" !in (it.features ?: emptySet())
        }.sortedWith(
            // English family first, then by accent name, best quality first.
            compareBy<Voice> { it.locale.language != "en" }
                .thenBy { it.locale.displayName }
                .thenByDescending { it.quality }
                .thenBy { it.isNetworkConnectionRequired })

    fun label(v: Voice): String {
        val who = if (v.locale.language == "en")
            "${v.locale.displayCountry.ifBlank { "English" }} English"
        else v.locale.displayLanguage + " accent"
        val quality = when {
            v.quality >= Voice.QUALITY_VERY_HIGH -> "natural"
            v.quality >= Voice.QUALITY_HIGH -> "clear"
            else -> "basic"
        }
        val gender = run {
            val n = v.name.lowercase()
            when {
                "female" in n || Regex("#female|-f-|_f_").containsMatchIn(n) -> ", female"
                "male" in n -> ", male"
                else -> ""
            }
        }
        val net = if (v.isNetworkConnectionRequired) ", online" else ""
        // In an English locale, an en-GB voice of high quality gives "United Kingdom English
        // (clear)" followed by the last ten characters of its name.
        return "$who ($quality$gender$net) · ${v.name.takeLast(10)}"
    }

    fun apply(c: Context, tts: TextToSpeech) {
        tts.setSpeechRate(RATE)
        tts.setPitch(PITCH)
        val all = runCatching { tts.voices }.getOrNull() ?: emptySet()
        val chosen = selected(c)
            ?.let { n -> all.firstOrNull { it.name == n } }
            ?: all.filter {
                it.locale.language == "en" && !it.isNetworkConnectionRequired
                    && "notInstalled" !in (it.features ?: emptySet())
            }.sortedWith(
                compareBy<Voice> { it.locale != Locale.getDefault() }
                    .thenByDescending { it.quality }).firstOrNull()
        // A failing setVoice is ignored, and with no voice found the engine keeps its current one,
        // while rate and pitch are set either way.
        chosen?.let { runCatching { tts.setVoice(it) } }
    }

    const val SAMPLE = "Hi, I'm Badde. Take a breath. We'll get through today's list together."
}
