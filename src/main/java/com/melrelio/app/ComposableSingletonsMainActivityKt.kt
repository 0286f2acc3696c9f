/*
 * Holds fixed labels, icons and button contents as single lambda instances, each created once when
 * the object is first used. Because every val keeps the same reference, a slot that receives one
 * sees an unchanged parameter on each recomposition. Entries with a RowScope receiver fit
 * row-based slots such as Material3 button content. The others fit plain slots like text-field
 * labels or icon buttons.
 */
package com.melrelio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Stable lambda instances hoisted out of [MainActivity]'s recomposition path. */
internal object ComposableSingletonsMainActivityKt {
    /**
     * Draws nothing. It can fill a composable slot that must be supplied but should show no
     * content.
     */
    val emptyContent: @Composable () -> Unit = { }

    val emailLabel: @Composable () -> Unit =
        @Composable { Text("Email") }

    /**
     * The content description gives screen readers a label, since this icon carries no visible
     * text.
     */
    val backIcon: @Composable () -> Unit =
        @Composable { Icon(painterResource(R.drawable.ic_back), contentDescription = "Back") }

    val tryAgainButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Try again") }

    val continueWithGoogleButton: @Composable RowScope.() -> Unit =
        @Composable {
            // Color.Unspecified skips tinting, so the drawable keeps its own colors. The null
            // description leaves the adjacent text to name the action.
            Icon(
                painter = painterResource(R.drawable.ic_google),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Unspecified,
            )
            // Fixed 12dp gap between the 22dp icon and the label inside the row.
            Spacer(Modifier.size(12.dp))
            Text(
                "Continue with Google",
                style = MaterialTheme.typography.labelLarge,
            )
        }

    val useEmailInsteadButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Use email instead") }

    /**
     * Labelled for the same reason as the back icon, because the microphone graphic has no visible
     * text.
     */
    val speakIcon: @Composable () -> Unit =
        @Composable { Icon(painterResource(R.drawable.ic_mic), contentDescription = "Speak") }

    val goalLabel: @Composable () -> Unit =
        @Composable { Text("Your goal, in your words") }

    val availabilityLabel: @Composable () -> Unit =
        @Composable { Text("When are you usually free? (optional)") }

    val suggestRoutineButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Suggest a routine") }

    val alsoRemindMeTodayButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Also remind me today") }

    val approveButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Approve and remind me") }

    val notNowButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Not now") }

    val allowOverlayButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow display over other apps") }

    val startTrainingButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Start") }

    val forgetLearnedButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Forget learned") }

    val hearItButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Hear it") }

    val automaticVoiceButton: @Composable RowScope.() -> Unit =
        @Composable { Text("Automatic") }
}
