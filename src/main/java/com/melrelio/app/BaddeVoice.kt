package com.melrelio.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.vosk.android.SpeechService

/**
 * Owns voice input ([SpeechRecognizer]), speech output ([TextToSpeech]) and
 * the conversation itself.
 */
class BaddeVoice(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onSignedOut: () -> Unit = {},
) {
    val turns = mutableStateListOf<Turn>()
    var state by mutableStateOf(VoiceState.Idle)
        private set

    /** 0..1 microphone level for the orb's ripples. */
    var level by mutableFloatStateOf(0f)
        private set

    var partial: String by mutableStateOf("")
        private set

    var error: String? by mutableStateOf(null)

    /** The ability the last reply asked for, if any. */
    var need: Ability? by mutableStateOf(null)

    /** Whether replies are spoken aloud. */
    var speakReplies: Boolean by mutableStateOf(true)

    /** Called when Badde asks MelreLio to open an app for the user. */
    var onLaunch: (Intent) -> Unit = { context.startActivity(it) }

    /** Called when Badde asks to go out of the way. */
    var onDismiss: () -> Unit = {}

    /** Called when Badde finishes an exchange and goes idle. */
    var onIdle: () -> Unit = {}

    /** Called when Badde asks to unlock the current chat. */
    var onUnlock: () -> Unit = {}

    private val skills = Skills(context)
    /**
     * Set by [destroy] so that a late callback (a TTS error or progress
     * event arriving after the calling screen has gone away) becomes a
     * no-op instead of touching a released engine.
     */
    @Volatile private var destroyed = false
    /**
     * Hands-free back-and-forth: after a reply that leaves the exchange
     * open, listen again on her own instead of waiting for another tap.
     */
    var conversational = true
    private var continueAfterReply = false
    /** Whether the current listen is a follow-up rather than a fresh request. */
    private var followUpListening = false

    /**
     * Barge-in. While Badde is talking, a tiny offline listener waits for
     * one of [stopWords] and, if it hears one, shuts her up and listens.
     */
    private val stopWords = setOf("stop", "stop it", "okay stop", "wait")
    private var stopSpeech: SpeechService? = null
    private var stopRecognizer: org.vosk.Recognizer? = null

    private val api = ApiClient()
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /** Utterance id of the greeting, which is followed by listening. */
    private val GREETING_ID = "greeting"
    private var pendingGreeting: (() -> Unit)? = null

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) tts?.let { VoiceStyle.apply(context, it) }
            pendingGreeting?.let {
                pendingGreeting = null
                main.post { it() }
            }
            // TTS progress callbacks arrive off the main thread. Each one posts to main so that
            // state and the barge-in listener only ever change there.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {
                    main.post {
                        // Listening may already have begun; never
                        // override that.
                        if (state != VoiceState.Listening && !destroyed) {
                            state = VoiceState.Speaking
                            startStopListener()
                        }
                    }
                }
                override fun onDone(id: String?) {
                    main.post {
                        stopStopListener()
                        // The greeting goes on to listening whatever the current state is, because
                        // the greeting itself asks for an answer.
                        if (id == GREETING_ID) {
                            state = VoiceState.Idle
                            startListening()
                        } else if (state == VoiceState.Speaking) {
                            state = VoiceState.Idle
                            afterReply()
                        }
                    }
                }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    main.post {
                        stopStopListener()
                        if (id == GREETING_ID) {
                            state = VoiceState.Idle
                            startListening()
                        } else if (state == VoiceState.Speaking) {
                            state = VoiceState.Idle
                            onIdle()
                        }
                    }
                }
                // A stopped utterance never reaches onDone, so leaving
                // here without this would strand state at Speaking.
                override fun onStop(id: String?, interrupted: Boolean) {
                    main.post {
                        stopStopListener()
                        // A greeting cut short by interrupt() is not followed by listening here,
                        // because interrupt already starts listening itself.
                        if (id == GREETING_ID && !interrupted) {
                            startListening()
                        } else if (state == VoiceState.Speaking) {
                            state = VoiceState.Idle
                            onIdle()
                        }
                    }
                }
            })
        }
    }

    val hasMicPermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    val canListen: Boolean
        get() = recognitionComponent(context) != null

    private fun startStopListener() {
        // Only one barge-in listener runs at a time, and none runs while the main recognizer holds
        // the microphone.
        if (destroyed || stopSpeech != null || !hasMicPermission) return
        if (state == VoiceState.Listening) return
        // While the shared model is not built yet, barge-in is skipped for this reply. The model
        // is built on its own thread so the main thread is not blocked.
        val model = VoskShared.cached() ?: run {
            // Not built yet: build it in the background so barge-in is
            // available next time.
            Thread { VoskShared.model(context) }.start()
            return
        }
        runCatching {
            // The grammar limits the offline recognizer to these phrases and must match stopWords,
            // since a phrase missing here can never be heard. The rate of 16000 must be the same
            // as the one given to SpeechService below.
            val recognizer = org.vosk.Recognizer(
                model, 16000f, """["stop", "stop it", "okay stop", "wait", "[unk]"]""",
            )
            recognizer.setWords(true)
            // Kept before the service is made, so a service that fails to start still lets
            // stopStopListener close the recognizer.
            stopRecognizer = recognizer
            val svc = SpeechService(recognizer, 16000f)
            stopSpeech = svc
            svc.startListening(object : org.vosk.android.RecognitionListener {
                private fun heard(json: String?) {
                    // Results from a listener that has since been replaced or stopped are dropped
                    // by the identity check, so a stale service can never interrupt a later reply.
                    if (destroyed || stopSpeech !== svc || json == null) return
                    val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
                    val words = obj.optJSONArray("result") ?: return
                    val tokens = (0 until words.length()).map { words.getJSONObject(it) }
                    // The recognizer is offered "[unk]" as well as the stop
                    // words themselves, so other sounds land on "[unk]"
                    // instead of being forced onto a stop word.
                    val spoken = tokens
                        .filter { it.optString("word") != "[unk]" }
                    // For example, [{"word":"okay"},{"word":"stop"}] joins to "okay stop", which
                    // matches. Any "[unk]" entries are removed before joining, so "[unk] stop"
                    // also becomes "stop".
                    val heard = spoken
                        .joinToString(" ") { it.optString("word") }
                    if (heard !in stopWords) return
                    // Better to miss a "stop" than to kill the reply on
                    // something that merely sounded like one.
                    if (spoken.any { it.optDouble("conf", 0.0) < 0.7 }) return
                    main.post {
                        if (!destroyed && state == VoiceState.Speaking) interrupt()
                    }
                }
                override fun onResult(hypothesis: String?) = heard(hypothesis)
                override fun onFinalResult(hypothesis: String?) = heard(hypothesis)
                override fun onPartialResult(hypothesis: String?) {}
                override fun onError(exception: Exception?) {
                    main.post {
                        // Barge-in is extra. Its loss must never reach the
                        // person as an error.
                        if (stopSpeech === svc) stopStopListener()
                    }
                }
                override fun onTimeout() {}
            })
        }.onFailure { stopStopListener() }
    }

    private fun stopStopListener() {
        // Each call is wrapped on its own, so shutdown still runs when stop throws.
        stopSpeech?.let { runCatching { it.stop() }; runCatching { it.shutdown() } }
        stopSpeech = null
        stopRecognizer?.let { runCatching { it.close() } }
        stopRecognizer = null
    }

    fun greetWhenReady() {
        if (ttsReady) {
            greetThenListen()
        } else {
            // Avoid a greeting that silently vanishes: wait a moment for
            // the engine, then greet either way.
            pendingGreeting = { greetThenListen() }
            main.postDelayed({
                pendingGreeting?.let {
                    pendingGreeting = null
                    it()
                }
            }, 1500)
        }
    }

    /**
     * After a reply, listen again when the exchange is still open;
     * otherwise release the conversation.
     */
    private fun afterReply() {
        // interrupt() clears continueAfterReply, so a reply that was barged into never leads to a
        // second follow-up listen from here.
        if (continueAfterReply && conversational && hasMicPermission && canListen) {
            continueAfterReply = false
            startListening(followUp = true)
        } else {
            // The conversation is released only when no follow-up listen is coming.
            busy = false
            onIdle()
        }
    }

    /** Shut Badde up and start listening — the barge-in gesture. */
    fun interrupt() {
        stopStopListener()
        tts?.stop()
        // Whatever she had to say is discarded, so do not ask for another
        // turn when this one ends.
        continueAfterReply = false
        state = VoiceState.Idle
        startListening(followUp = true)
    }

    /** Start listening for a fresh request. */
    fun startListening() {
        startListening(followUp = false)
    }

    private fun startListening(followUp: Boolean) {
        // Barge-in has to yield before the recognizer opens the microphone.
        stopStopListener()
        followUpListening = followUp
        // Claim the conversation before anything else.
        busy = true
        error = null
        if (!hasMicPermission) {
            error = "Allow microphone access in MelreLio to talk by voice."
            // A listen that can't start releases the conversation again.
            busy = false
            return
        }
        val component = recognitionComponent(context) ?: run {
            error = "Speech recognition isn't available on this phone. You can type instead."
            busy = false
            return
        }
        // Speech is stopped first so Badde's own voice is not recorded. Only one SpeechRecognizer
        // exists at a time, so the previous one is released before a new one is made.
        tts?.stop()
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(context, component).apply {
            setRecognitionListener(listener)
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                    )
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName),
            )
        }
        partial = ""
        state = VoiceState.Listening
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onEndOfSpeech() { level = 0f }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onRmsChanged(rmsdB: Float) {
            // rmsdB is typically -2..10; map it to 0..1 for the orb.
            level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.let { partial = it }
        }

        override fun onResults(results: Bundle?) {
            level = 0f
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            if (text.isBlank()) {
                state = VoiceState.Idle
                if (!followUpListening) {
                    // A follow-up that heard nothing is not an error; only
                    // a fresh request reports it.
                    error = "I didn't catch that. Tap the orb and try again."
                }
                // The flag is cleared on each way out of a listen, so the next fresh request
                // reports its own errors again.
                followUpListening = false
                busy = false
                onIdle()
                return
            }
            send(text)
        }

        override fun onError(code: Int) {
            level = 0f
            // An error ends the listen, which releases the conversation like every other way out.
            busy = false
            // This is posted, so onIdle runs after this method has set state and error below and
            // sees their final values.
            main.post { onIdle() }
            if (state == VoiceState.Listening) state = VoiceState.Idle
            // An open question that hears nothing is not an error; there
            // is nothing to report.
            if (followUpListening && (
                    code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                        code == SpeechRecognizer.ERROR_NO_MATCH)
            ) {
                followUpListening = false
                return
            }
            // Never fail silently: every error path leaves the person a
            // clear next step (try again, or type instead).
            error = when (code) {
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                    "Speech needs a connection right now. You can type instead."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Allow microphone access in MelreLio to talk by voice."
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "I didn't catch that. Tap the orb and try again."
                else ->
                    "Voice input stopped. Tap the orb to try again."
            }
        }
    }

    fun greetThenListen() {
        // Address the person by name when one is known.
        val name = UserName.get(context)
        // The leading space is part of "who", so a blank name gives "Hey, what are we up to?" and
        // "Sam" gives "Hey Sam, what are we up to?".
        val who = if (name.isBlank()) "" else " $name"
        val greeting = listOf(
            "Hey$who, what are we up to?",
            "Yes$who? I'm listening.",
            "Hey$who! What can I do for you?",
            "I'm here$who. What's up?",
        ).random()
        turns.add(Turn(fromUser = false, text = greeting))
        // Greet out loud only when that works; otherwise go straight to
        // listening, or the person is left hanging with nothing to cue off.
        if (speakReplies && ttsReady && hasMicPermission) {
            state = VoiceState.Speaking
            tts?.speak(greeting, TextToSpeech.QUEUE_FLUSH, null, GREETING_ID)
        } else if (canListen && hasMicPermission) {
            startListening()
        }
    }

    fun stopListening() {
        recognizer?.stopListening()
    }

    fun stopSpeaking() {
        tts?.stop()
        if (state == VoiceState.Speaking) state = VoiceState.Idle
    }

    /** Send typed text through the same path as a spoken utterance. */
    fun send(text: String) {
        val message = text.trim()
        // While a reply is in flight, new input is ignored, so at most one skills request runs at
        // a time.
        if (message.isEmpty() || state == VoiceState.Thinking) return
        error = null
        need = null

        // The history is built before this message is added. It therefore holds at most the 10
        // earlier turns, each cut to 2000 characters, and never the new message.
        val prior = JSONArray()
        for (turn in turns.takeLast(10)) {
            prior.put(
                JSONObject()
                    .put("role", if (turn.fromUser) "user" else "assistant")
                    .put("text", turn.text.take(2000)),
            )
        }
        turns.add(Turn(true, message))
        partial = ""
        state = VoiceState.Thinking

        scope.launch {
            try {
                val reply = withContext(Dispatchers.IO) { skills.handle(message, prior) }
                turns.add(Turn(false, reply.speak))
                need = reply.abilityNeeded
                // The state becomes Speaking only in onStart. If listening begins first, the state
                // stays Listening, and onDone then skips afterReply.
                state = VoiceState.Idle
                // Listen again only when the reply neither acts nor asks
                // for anything.
                continueAfterReply = reply.followUp == null && !reply.stopSpeaking &&
                    reply.abilityNeeded == null && !reply.needsUnlock

                // Speak the reply, or move on directly when replies are
                // not spoken.
                if (speakReplies && ttsReady) {
                    // The id differs from GREETING_ID, so onDone treats this as a reply and calls
                    // afterReply rather than starting a fresh listen.
                    tts?.speak(reply.speak, TextToSpeech.QUEUE_FLUSH, null, "reply-${turns.size}")
                } else {
                    afterReply()
                }
                // The app launch, unlock and dismiss happen right after speaking has been queued,
                // not after it finishes.
                reply.followUp?.let { intent ->
                    runCatching { onLaunch(intent) }
                        .onFailure {
                            error = "I couldn't open that app."
                        }
                }
                if (reply.needsUnlock) onUnlock()
                if (reply.stopSpeaking) onDismiss()
            } catch (e: ApiException) {
                // An expired session signs the person out.
                state = VoiceState.Idle
                // An unauthorized session signs the person out without showing an error message.
                if (e.isUnauthorized) onSignedOut() else {
                    error = e.message
                }
                // A failed request ends the exchange, which releases the conversation.
                busy = false
                onIdle()
            } catch (e: Exception) {
                state = VoiceState.Idle
                error = "Something went wrong. Please try again."
                busy = false
                onIdle()
            }
        }
    }

    fun destroy() {
        // This is set first so that callbacks already posted to main see it and do nothing.
        destroyed = true
        busy = false
        stopStopListener()
        recognizer?.destroy()
        recognizer = null
        tts?.shutdown()
        tts = null
    }

    companion object {
        /**
         * Whether any surface took this conversation and has not finished
         * with it.
         */
        @Volatile
        var busy: Boolean = false

        /**
         * The speech recognition service to use on this phone, picked from
         * the device's own list: Google's app first, then any other Google
         * engine, then whatever is installed. Null when there is none.
         */
        fun recognitionComponent(context: Context): ComponentName? {
            val pm = context.packageManager
            val services = pm.queryIntentServices(
                Intent("android.speech.RecognitionService"), 0,
            )
            val all = services.map {
                ComponentName(it.serviceInfo.packageName, it.serviceInfo.name)
            }.filter { it.packageName != context.packageName }

            // Google's own app first, then any engine by Google's package
            // prefix.
            val google = all.firstOrNull {
                it.packageName == "com.google.android.googlequicksearchbox"
            } ?: all.firstOrNull { it.packageName.startsWith("com.google") }

            return google ?: all.firstOrNull()
        }
    }
}
