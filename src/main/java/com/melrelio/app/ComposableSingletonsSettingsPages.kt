/*
 * Holds the settings screens' fixed composable slot contents as top-level lambda values, created
 * once when the file is initialized, so callers pass the same instance on every recomposition
 * instead of allocating a new lambda each time. Values typed RowScope.() -> Unit fit row-scoped
 * slots such as Material3 button content, while plain () -> Unit values fit slots without a
 * receiver. Two values wrap screen composables; the rest emit text, one with an icon.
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Calls WakeWordSettings with no arguments, so what it shows depends only on that composable; the
 * same wrapping is used for VoicePicker below.
 */
internal val wakeWordSettings: @Composable () -> Unit = { WakeWordSettings() }

internal val signOutText: @Composable RowScope.() -> Unit = { Text("Sign out") }

internal val termsText: @Composable RowScope.() -> Unit = { Text("Terms") }

internal val privacyText: @Composable RowScope.() -> Unit = { Text("Privacy") }

internal val securityText: @Composable RowScope.() -> Unit = { Text("Security") }

internal val voicePicker: @Composable () -> Unit = { VoicePicker() }

internal val allowMicrophoneText: @Composable RowScope.() -> Unit = { Text("Allow microphone") }

internal val openDefaultAppsText: @Composable RowScope.() -> Unit = { Text("Open default apps") }

internal val allowText: @Composable RowScope.() -> Unit = { Text("Allow") }

internal val runFirstTimeSetupText: @Composable RowScope.() -> Unit = {
    Text("Run first-time setup again")
}

/**
 * Places the bell icon, an 8dp gap and the label in order along the enclosing row.
 * contentDescription is null, so accessibility services announce only the label text, not the icon
 * as a separate element.
 */
internal val sendTestReminderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_bell),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.size(8.dp))
    Text("Send a test reminder")
}

internal val appSettingsText: @Composable RowScope.() -> Unit = { Text("App settings") }

internal val checkForUpdatesText: @Composable RowScope.() -> Unit = { Text("Check for updates") }

/**
 * Reads typography and colors from MaterialTheme at composition time, so the text follows
 * whichever theme encloses the caller; bodySmall with onSurfaceVariant marks it as secondary help
 * text.
 */
internal val voiceHelpText: @Composable () -> Unit = {
    Text(
        "Ask by voice, e.g. \"let me know finance news every morning\", " +
            "\"alert me about breaking news on inflation\", or \"stop the finance " +
            "updates\". Updates land in your Badde inbox with links to the source.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val removeText: @Composable RowScope.() -> Unit = { Text("Remove") }

internal val topicPlaceholderText: @Composable () -> Unit = {
    Text("Topic, e.g. finance, Uganda, football")
}

internal val everyMorningText: @Composable () -> Unit = { Text("Every morning") }

internal val breakingNewsText: @Composable () -> Unit = { Text("Breaking news") }

internal val addText: @Composable RowScope.() -> Unit = { Text("Add") }

/**
 * Uses the same secondary styling as voiceHelpText; every concatenated fragment but the last ends
 * in a space so the sentences don't run together.
 */
internal val devicesHelpText: @Composable () -> Unit = {
    Text(
        "Phones and tablets signed into your account appear here on their own. " +
            "Add PCs, routers and more below. Control them from your phone. " +
            "Try \"Hey Badde, open Need for Speed on my PC\" or \"how many " +
            "users are on my router?\". Big actions like rebooting ask for your " +
            "fingerprint first.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val sendToPcText: @Composable RowScope.() -> Unit = { Text("Send to my PC") }

internal val doneText: @Composable RowScope.() -> Unit = { Text("Done") }

internal val nameText: @Composable () -> Unit = { Text("Name") }

internal val sshRecommendedText: @Composable () -> Unit = { Text("SSH (recommended)") }

internal val routerOsApiText: @Composable () -> Unit = { Text("RouterOS API") }

internal val addressHelpText: @Composable () -> Unit = {
    Text("Address: IP or name, e.g. router.example")
}

internal val usernameText: @Composable () -> Unit = { Text("Username") }

internal val passwordText: @Composable () -> Unit = { Text("Password") }

internal val copyScriptText: @Composable RowScope.() -> Unit = { Text("Copy script") }

internal val statusText: @Composable RowScope.() -> Unit = { Text("Status") }

internal val usersOnlineText: @Composable RowScope.() -> Unit = { Text("Users online") }

internal val rebootText: @Composable RowScope.() -> Unit = { Text("Reboot") }

internal val interfacePrintStatsText: @Composable () -> Unit = { Text("/interface print stats") }

internal val runText: @Composable RowScope.() -> Unit = { Text("Run") }

internal val appOrGameToOpenText: @Composable () -> Unit = { Text("App or game to open") }

internal val openText: @Composable RowScope.() -> Unit = { Text("Open") }

/**
 * Renders the same label as statusText but is a separate value, so editing one label leaves the
 * other unchanged.
 */
internal val statusButtonText: @Composable RowScope.() -> Unit = { Text("Status") }

internal val lockText: @Composable RowScope.() -> Unit = { Text("Lock") }

/**
 * Like the other RowScope values, this only supplies the label; the action taken on click is set
 * by the button that receives it.
 */
internal val shutDownText: @Composable RowScope.() -> Unit = { Text("Shut down") }
