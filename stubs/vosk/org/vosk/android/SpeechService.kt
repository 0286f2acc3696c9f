// Stand-in for the Vosk Android binding's org.vosk.android.SpeechService (not served by any registry
// here). The "microphone" is a queue that a run or test fills with SpeechService.hear("hey badde"):
// each phrase is heard by every listening, unpaused service (kept until one listens) and reported on
// the main looper as onResult(JSON) through the service's Recognizer. startListening(listener, ms)
// calls onTimeout() and stops when the service is still listening after ms.
package org.vosk.android

import android.os.Handler
import android.os.Looper
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer?, sampleRate: Float) {
    private var listener: RecognitionListener? = null
    private var paused = false

    fun startListening(listener: RecognitionListener): Boolean {
        synchronized(Companion) {
            if (this.listener != null) return false
            this.listener = listener
            active += this
        }
        deliver()
        return true
    }

    fun startListening(listener: RecognitionListener, timeout: Int): Boolean {
        if (!startListening(listener)) return false
        main.postDelayed({
            if (this.listener === listener) { stop(); listener.onTimeout() }
        }, timeout.toLong())
        return true
    }

    fun setPause(paused: Boolean) {
        this.paused = paused
        if (!paused) deliver()
    }

    fun stop(): Boolean = synchronized(Companion) { active.remove(this).also { listener = null } }

    fun cancel(): Boolean = stop()

    fun shutdown() { stop() }

    companion object {
        private val main get() = Handler(Looper.getMainLooper())
        private val queue = ArrayDeque<Pair<String, Double>>()
        private val active = mutableListOf<SpeechService>()

        /** Says [text] into the microphone; each word is recognised with confidence [conf]. */
        fun hear(text: String, conf: Double = 1.0) {
            synchronized(this) { queue.addLast(text to conf) }
            deliver()
        }

        /** Empties the microphone's queue and forgets every listening service, e.g. between tests. */
        fun silence() = synchronized(this) { queue.clear(); active.clear() }

        private fun deliver() {
            main.post {
                while (true) {
                    val (phrase, hearers) = synchronized(this) {
                        val ears = active.filter { !it.paused }
                        if (ears.isEmpty() || queue.isEmpty()) return@post
                        queue.removeFirst() to ears
                    }
                    for (svc in hearers) {
                        val l = svc.listener ?: continue
                        val r = svc.recognizer ?: continue
                        l.onResult(r.result(phrase.first, phrase.second))
                    }
                }
            }
        }
    }
}
