package com.melrelio.app

import android.content.Intent

/**
 * What a skill answers: the text to [speak], and optionally an intent to launch as a [followUp],
 * the [Ability] it needs ([abilityNeeded]), and whether to stop speaking ([stopSpeaking]) or
 * ask for an unlock ([needsUnlock]).
 */
data class SkillReply(
    val speak: String,
    val followUp: Intent? = null,
    val abilityNeeded: Ability? = null,
    val stopSpeaking: Boolean = false,
    val needsUnlock: Boolean = false,
)
