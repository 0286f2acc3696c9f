// Stand-in for the Vosk Android binding's org.vosk.android.RecognitionListener (not served by any
// registry here): the callbacks SpeechService makes on the main thread, hypotheses as Vosk's JSON.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(exception: Exception?)
    fun onTimeout()
}
