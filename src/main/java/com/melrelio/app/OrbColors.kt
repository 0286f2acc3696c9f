/*
 * Fully opaque ARGB colors that make up the orb palette.
 */
package com.melrelio.app

import androidx.compose.ui.graphics.Color

/** Orb palette. */
internal object OrbColors {
    val violet = Color(0xFF7C4DFF)

    val magenta = Color(0xFFE040FB)

    val cyan = Color(0xFF00E5FF)


    val amber = Color(0xFFFFB74D)
}
