/*
 * Builds the app's Material 3 theme from one variable font resource loaded at five weights, a
 * light and a dark color scheme, and a type scale built on that font family. BaddeTheme picks the
 * dark scheme when the system is in dark mode and the light one otherwise. It then wraps its
 * content in MaterialTheme with that scheme and the shared type scale. Composables placed inside
 * BaddeTheme read these colors and text styles through MaterialTheme.
 */
package com.melrelio.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Outfit is a variable font: each weight pins its variation axis explicitly.
private fun outfit(weight: Int) =
    Font(R.font.outfit, weight = FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))

/**
 * Each entry is the same font file pinned to one weight, from 300 to 700 in steps of 100.
 */
val Outfit = FontFamily(
    outfit(300),
    outfit(400),
    outfit(500),
    outfit(600),
    outfit(700),
)

/**
 * Light scheme; any role not listed keeps the lightColorScheme default.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF5B3BDB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8E0FF),
    onPrimaryContainer = Color(0xFF1D0A63),
    secondary = Color(0xFFB0279E),
    secondaryContainer = Color(0xFFFFD7F3),
    tertiary = Color(0xFF006A73),
    background = Color(0xFFF8F6FC),
    onBackground = Color(0xFF1B1A21),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B1A21),
    surfaceVariant = Color(0xFFEFEBF7),
    onSurfaceVariant = Color(0xFF5E5A6B),
    error = Color(0xFFB3261E),
    outline = Color(0xFFD3CEE0),
)

/**
 * Dark counterpart: lighter primary tones on near-black backgrounds.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFFC6B8FF),
    onPrimary = Color(0xFF2B1287),
    primaryContainer = Color(0xFF3F27A8),
    onPrimaryContainer = Color(0xFFE8E0FF),
    secondary = Color(0xFFFFADEB),
    secondaryContainer = Color(0xFF7E1572),
    tertiary = Color(0xFF6FD8E3),
    background = Color(0xFF0F0D16),
    onBackground = Color(0xFFE7E3F0),
    surface = Color(0xFF17151F),
    onSurface = Color(0xFFE7E3F0),
    surfaceVariant = Color(0xFF231F2E),
    onSurfaceVariant = Color(0xFFB7B1C7),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF3A3548),
)

// Line height defaults to 1.35x the font size.
private fun style(size: Int, weight: Int, line: Int = (size * 1.35).toInt()) = TextStyle(
    fontFamily = Outfit,
    fontWeight = FontWeight(weight),
    fontSize = size.sp,
    lineHeight = line.sp,
)

/**
 * Only the three largest styles set a line height; the others use the 1.35x default, so titleLarge
 * at 20sp gets 27sp (20 * 1.35 = 27.0) and bodySmall at 13sp gets 17sp (17.55 cut down by toInt).
 */
private val BaddeType = Typography(
    displaySmall = style(34, 600, 40),
    headlineMedium = style(28, 600, 34),
    headlineSmall = style(23, 600, 30),
    titleLarge = style(20, 600),
    titleMedium = style(17, 600),
    titleSmall = style(15, 600),
    bodyLarge = style(16, 400),
    bodyMedium = style(15, 400),
    bodySmall = style(13, 400),
    labelLarge = style(15, 600),
    labelMedium = style(13, 500),
    labelSmall = style(12, 500),
)

@Composable
fun BaddeTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on each recomposition, so switching the system mode swaps the
    // scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        typography = BaddeType,
        content = content,
    )
}
