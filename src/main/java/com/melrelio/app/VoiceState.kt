package com.melrelio.app

/** States of the voice assistant. */
enum class VoiceState { Idle, Listening, Thinking, Speaking }
