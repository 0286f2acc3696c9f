package com.melrelio.app

import android.content.Intent

/**
 * What a skill answers: the [speech] to say, and optionally an intent to [launch], an [Ability]
 * it [needs], and whether to [dismiss] or [unlock].
 */
data class SkillReply(
    val speech: String,
    val launch: Intent? = null,
    val needs: Ability? = null,
    val dismiss: Boolean = false,
    val unlock: Boolean = false,
)
