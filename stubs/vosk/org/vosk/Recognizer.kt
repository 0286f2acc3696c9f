// Stand-in for the Vosk Android binding's org.vosk.Recognizer (not served by any registry here).
// It keeps the grammar (a JSON array of phrases) and turns heard text into Vosk's result JSON:
// text outside the grammar becomes "[unk]"; setWords(true) adds the per-word "result" list.
package org.vosk

import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model, sampleRate: Float) {
    private var grammar: Set<String>? = null
    private var words = false

    constructor(model: Model, sampleRate: Float, grammar: String) : this(model, sampleRate) {
        val list = JSONArray(grammar)
        this.grammar = (0 until list.length()).map { list.getString(it) }.toSet()
    }

    fun setWords(words: Boolean) { this.words = words }

    fun close() {}

    /** Vosk's JSON for [heard], as the listener receives it. */
    internal fun result(heard: String, conf: Double): String {
        val clean = heard.lowercase().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        val text = if (clean.isEmpty() || grammar?.contains(clean) != false) clean else "[unk]"
        val json = JSONObject()
        if (words && text.isNotEmpty()) {
            json.put("result", JSONArray(text.split(" ").map { JSONObject().put("word", it).put("conf", conf) }))
        }
        return json.put("text", text).toString()
    }
}
