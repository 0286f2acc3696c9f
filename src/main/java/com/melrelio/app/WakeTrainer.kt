/*
 * Loads a Vosk model on a worker thread, then on the main thread builds a 16 kHz recognizer and
 * speech service and listens once, passing trimmed text or "" to the callback. The model stays
 * cached across calls, while the recognizer and service are replaced on each listen. The closed
 * flag lets a load that finishes after close release the model rather than start listening. The
 * companion check filters heard text down to candidate wake phrases.
 */
package com.melrelio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Records one short phrase from the mic with Vosk and returns the spoken text.
 */
class WakeTrainer(private val context: Context) {

    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var speech: SpeechService? = null
    /** Set by [close]; a listen whose model finishes loading after it releases instead of starting. */
    private var closed = false

    private fun releaseSpeech() {
        speech?.runCatching { stop() }
        speech?.runCatching { shutdown() }
        speech = null
        recognizer?.runCatching { close() }
        recognizer = null
    }

    /** Listens for one utterance (up to ~6s) and returns the recognized text, or "". */
    fun listenOnce(onHeard: (String) -> Unit) {
        Thread {
            // Reuses the cached model; if loading fails, the result is null and the caller gets ""
            // below.
            val loadedModel = model ?: runCatching { Model(WakeModel.dir(context).absolutePath) }
                .getOrNull()?.also { model = it }
            Handler(Looper.getMainLooper()).post {
                if (closed) {
                    // A model that loaded after close was set by the line above, so closing again
                    // releases it.
                    close()
                    return@post
                }
                if (loadedModel == null) {
                    onHeard("")
                    return@post
                }
                // Drops any earlier listen's service and recognizer before replacing them.
                releaseSpeech()
                recognizer = Recognizer(loadedModel, 16000.0f)
                speech = SpeechService(recognizer, 16000.0f).also { svc ->
                    svc.startListening(object : RecognitionListener {
                        // Only the first of result, final result, error or timeout reaches
                        // onHeard.
                        private var done = false
                        private fun finish(json: String?) {
                            if (done) return
                            done = true
                            svc.stop()
                            val text = json?.let { runCatching { JSONObject(it).optString("text") }.getOrNull() } ?: ""
                            onHeard(text.trim())
                        }

                        override fun onPartialResult(hypothesis: String?) {}
                        override fun onResult(hypothesis: String?) {
                            // Blank results are skipped, so listening goes on until a non-blank
                            // result, the final result, or the 6000 ms timeout.
                            val text = hypothesis?.takeIf { it.isNotBlank() }?.let { JSONObject(it).optString("text") } ?: ""
                            if (text.isNotBlank()) finish(hypothesis)
                        }

                        override fun onFinalResult(hypothesis: String?) = finish(hypothesis)
                        override fun onError(exception: Exception?) = finish(null)
                        override fun onTimeout() = finish(null)
                    }, 6000)
                }
            }
        }.start()
    }

    fun close() {
        closed = true
        releaseSpeech()
        model?.runCatching { close() }
        model = null
    }

    companion object {
        /**
         * Whether recognized text is a usable wake phrase: 2–4 words, starting with a greeting
         * such as "hey" or "ok".
         */
        fun usable(heard: String): Boolean {
            val words = heard.split(" ").filter { it.isNotBlank() }
            // "hey melrelio" splits into 2 words starting with "hey", so true. "Hey melrelio"
            // fails because the match is case-sensitive.
            return words.size in 2..4 && words.first() in setOf("hey", "hi", "okay", "ok", "a", "hay")
        }
    }
}
