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
     * Draws nothing, for slots that need a composable but should stay empty.
     */
    val `lambda$-1191918676`: @Composable () -> Unit = { }

    val `lambda$-759321281`: @Composable () -> Unit =
        @Composable { Text("Email") }

    /**
     * These icons appear without a text label, so their description is the only name accessibility
     * services get.
     */
    val `lambda$1015805829`: @Composable () -> Unit =
        @Composable { Icon(painterResource(R.drawable.ic_back), contentDescription = "Back") }

    /**
     * The RowScope receiver fits Row-scoped content slots such as Material3 buttons.
     */
    val `lambda$-817971356`: @Composable RowScope.() -> Unit =
        @Composable { Text("Try again") }

    val `lambda$-2098335532`: @Composable RowScope.() -> Unit =
        @Composable {
            // The description is null because the "Continue with Google" text beside it already
            // labels the row, so screen readers do not announce it twice. Unspecified tint keeps
            // the drawable's own colors instead of recoloring it with the content color.
            Icon(
                painter = painterResource(R.drawable.ic_google),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.Unspecified,
            )
            // In a Row this leaves a 12dp gap between the 22dp icon and the label.
            Spacer(Modifier.size(12.dp))
            Text(
                "Continue with Google",
                style = MaterialTheme.typography.labelLarge,
            )
        }

    val `lambda$-30355829`: @Composable RowScope.() -> Unit =
        @Composable { Text("Use email instead") }

    val `lambda$2051148116`: @Composable () -> Unit =
        @Composable { Icon(painterResource(R.drawable.ic_mic), contentDescription = "Speak") }

    val `lambda$-1761448783`: @Composable () -> Unit =
        @Composable { Text("Your goal, in your words") }

    val `lambda$-1545093912`: @Composable () -> Unit =
        @Composable { Text("When are you usually free? (optional)") }

    val `lambda$811714183`: @Composable RowScope.() -> Unit =
        @Composable { Text("Suggest a routine") }

    val `lambda$-906523208`: @Composable RowScope.() -> Unit =
        @Composable { Text("Also remind me today") }

    val `lambda$535573786`: @Composable RowScope.() -> Unit =
        @Composable { Text("Approve and remind me") }

    val `lambda$-1736809811`: @Composable RowScope.() -> Unit =
        @Composable { Text("Not now") }

    val `lambda$581851581`: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow display over other apps") }

    val `lambda$-1296265077`: @Composable RowScope.() -> Unit =
        @Composable { Text("Start") }

    val `lambda$1722802673`: @Composable RowScope.() -> Unit =
        @Composable { Text("Forget learned") }

    val `lambda$2000419152`: @Composable RowScope.() -> Unit =
        @Composable { Text("Hear it") }

    val `lambda$-2113919602`: @Composable RowScope.() -> Unit =
        @Composable { Text("Automatic") }
}
