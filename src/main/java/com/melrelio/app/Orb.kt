/*
 * Draws a voice-state orb on a Canvas, animated by shared infinite transitions. The state sets how
 * fast the orb spins and breathes and how strong it glows, and while listening the live level
 * drives the glow. Each frame paints a violet halo, four colored blobs orbiting the center, and a
 * white core on top.
 */
package com.melrelio.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun BaddeOrb(state: VoiceState, level: Float, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "orb")
    // The turn is linear and restarts at 0 after ten whole turns, in which the odd blobs (1.3 times
    // as fast) make thirteen, so every blob loops without a jump.
    val spin = transition.animateFloat(
        initialValue = 0f,
        targetValue = 3600f,
        animationSpec = infiniteRepeatable(tween(if (state == VoiceState.Thinking) 16000 else if (state == VoiceState.Listening) 42000 else if (state == VoiceState.Speaking) 30000 else 90000, easing = LinearEasing)),
        label = "spin"
    )
    // Reverse mode runs 0 to 1 and back, so one full breath takes twice the duration: 840 ms when
    // speaking, 4800 ms otherwise.
    val pulse = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(if (state == VoiceState.Speaking) 420 else 2400), RepeatMode.Reverse),
        label = "breath"
    )
    // Level is clamped to 0..1 and used only while listening; other states target 0, so the spring
    // eases the glow back down.
    val animatedLevel by animateFloatAsState(targetValue = if (state == VoiceState.Listening) level.coerceIn(0f, 1f) else 0f, animationSpec = spring(stiffness = 300f), label = "voice")
    // Ranges: Idle 0.04–0.08, Listening 0.10–0.45, Thinking 0.16–0.22, Speaking 0.10–0.28.
    val intensity = when (state) {
        VoiceState.Idle -> 0.04f + pulse.value * 0.04f
        VoiceState.Listening -> 0.10f + animatedLevel * 0.35f
        VoiceState.Thinking -> 0.16f + pulse.value * 0.06f
        VoiceState.Speaking -> 0.10f + pulse.value * 0.18f
    }
    val colors = listOf(OrbColors.violet, OrbColors.magenta, OrbColors.cyan, OrbColors.amber)
    // Spin and pulse are State objects whose values are read inside the draw lambda, so they
    // update each frame; a new intensity rebuilds the lambda.
    Canvas(modifier, onDraw = remember<DrawScope.() -> Unit>(intensity, spin, pulse) {
        {
            val center = this.center
            // Half the smaller side keeps the orb inside a non-square canvas.
            val radius = size.minDimension / 2f
            // Halo alpha is 0.35 plus intensity, e.g. 0.80 at intensity 0.45.
            drawCircle(
                brush = Brush.radialGradient(listOf(OrbColors.violet.copy(alpha = 0.35f + intensity), Color.Transparent), center = center, radius = radius),
                radius = radius,
                center = center
            )
            // With radius 100 and intensity 0.10, blobs are 62 wide in radius.
            val orbRadius = radius * (0.52f + intensity)
            // Blobs orbit the center, alternating direction
            colors.forEachIndexed { index, color ->
                val direction = if (index % 2 == 0) 1f else -1.3f
                // Adding index times 90 degrees starts the four blobs a quarter turn apart.
                val angle = Math.toRadians((spin.value * direction + index * 90f).toDouble())
                // Later blobs orbit farther out: index 3 at intensity 0.10 sits 0.232 radii from
                // center.
                val orbital = radius * (0.10f + intensity * 0.12f + index * 0.04f)
                val c = Offset(center.x + (cos(angle) * orbital).toFloat(), center.y + (sin(angle) * orbital).toFloat())
                // Blob radius ranges from 0.78 up to just under 0.88 of the orb radius.
                val r = orbRadius * (0.78f + ((pulse.value + index).mod(1f) * 0.10f))
                drawCircle(
                    brush = Brush.radialGradient(listOf(color.copy(alpha = 0.95f), color.copy(alpha = 0f)), center = c, radius = r),
                    radius = r,
                    center = c,
                    blendMode = BlendMode.Screen
                )
            }
            val coreR = orbRadius * 0.55f
            // The core is 0.55 of the orb radius and brightens the blobs beneath it.
            drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.85f), Color.White.copy(alpha = 0f)), center = center, radius = coreR), coreR, center, blendMode = BlendMode.Screen)
        }
    })
}
