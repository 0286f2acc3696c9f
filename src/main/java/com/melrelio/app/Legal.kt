/*
 * Shows legal consent and account deletion screens that talk to the server through ApiClient.
 * LegalConsent draws a checkbox and three link buttons, and each link goes to Legal.open, which
 * starts a browser intent. LegalGate compares the current legal version with the one the user
 * accepted, once per token. While the two differ, it shows a re-consent screen instead of its
 * content, and that screen's button calls acceptLegal. DeleteAccountButton opens a dialog that
 * unlocks only when DELETE is typed, then sends the delete request with the token from TokenStore.
 * Unauthorized responses go to the session-end or deletion callbacks, not to an error message.
 */
package com.melrelio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Legal consent checkbox with links to the Terms of Service, Privacy Policy
 * and Security Guidelines pages.
 */
@Composable
fun LegalConsent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read during composition so that the click lambdas, which run later outside
    // composition, can start activities with it.
    val ctx = LocalContext.current
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = checked, onCheckedChange = onCheckedChange)
            Text(
                "I agree to the Nimbus Terms of Service, Privacy Policy and Security Guidelines.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
        }
        // The 40dp start padding moves the link buttons past the checkbox so they sit under the
        // label text.
        Row(
            modifier = Modifier.padding(start = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = {
                Legal.open(ctx, "https://nimbus.example/terms")
            }) { Text(stringResource(R.string.terms_link)) }
            TextButton(onClick = {
                Legal.open(ctx, "https://nimbus.example/privacy")
            }) { Text(stringResource(R.string.privacy_policy_link)) }
            TextButton(onClick = {
                Legal.open(ctx, "https://nimbus.example/security")
            }) { Text(stringResource(R.string.security_link)) }
        }
    }
}

/**
 * Wraps the signed-in app: when /legal reports a version different from the
 * one the signed-in user accepted, a full-screen re-consent is shown instead
 * of [content] until they accept.
 */
@Composable
fun LegalGate(
    token: String,
    onSessionEnded: () -> Unit,
    content: @Composable () -> Unit
) {
    // remember keeps one ApiClient across recompositions, so each recomposition does not build a
    // new client.
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    // Holds the legal version the user still has to accept. Null means nothing is pending and the
    // wrapped content is shown.
    var required by remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on token, so the check runs again when the token changes but not on an ordinary
    // recomposition.
    LaunchedEffect(token) {
        try {
            val current = api.get("/legal")
            // optString returns an empty string for a missing key, so a response without a version
            // fails the isNotBlank test below and never opens the gate.
            val version = current.optString("version")
            val stored = api.get("/me", token)
                .getJSONObject("user")
                .optString("legalVersion")
            // Example: /legal returns "3" and the user's legalVersion is "2", so required becomes
            // "3". If the user has no legalVersion, stored is empty and any non-blank version
            // differs.
            if (version.isNotBlank() && version != stored) required = version
        } catch (e: ApiException) {
            if (e.isUnauthorized) onSessionEnded()
        }
    }

    // With nothing required, this composes the content and returns from LegalGate early, skipping
    // the consent screen. needed is a non-null copy of the version that the lambdas below can
    // capture.
    val needed = required ?: run { content(); return }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        // The orb gets the Thinking state while an accept request is in flight and Idle otherwise,
        // with 0f as its second argument.
        BaddeOrb(
            if (busy) VoiceState.Thinking else VoiceState.Idle,
            0f,
            modifier = Modifier
                .size(120.dp)
                .align(Alignment.CenterHorizontally)
        )
        Text(
            "Before you continue",
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "We've published Nimbus's Terms of Service, Privacy Policy and Security Guidelines (version $needed). They explain what Nimbus does with your data, how we keep it safe and what we expect from you. Please read and accept them to keep using Nimbus.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        LegalConsent(checked = checked, onCheckedChange = { checked = it })
        Button(
            onClick = {
                scope.launch {
                    // The lambdas let acceptLegal write this composable's own state. Setting
                    // required to null on success recomposes into the content. checked is true
                    // here because the button is disabled otherwise.
                    acceptLegal(api, token, needed, onSessionEnded, { busy = it }, { error = it }, { required = null }, checked)
                }
            },
            enabled = checked && !busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) { Text(stringResource(R.string.i_agree_btn)) }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Account deletion: requires typing DELETE, calls /me?confirm=DELETE, then
 * calls [onDeleted]. An unauthorized response is treated the same as a
 * successful deletion.
 */
@Composable
fun DeleteAccountButton(onDeleted: () -> Unit) {
    val ctx = LocalContext.current
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var confirmText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Clears the typed text and any earlier error each time the dialog opens, so a reopened dialog
    // starts locked.
    OutlinedButton(
        onClick = { confirmText = ""; error = null; open = true },
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
    ) { Text(stringResource(R.string.delete_account_btn)) }

    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // busy disables both dialog buttons and blocks outside dismissal until
                            // the request finishes.
                            busy = true; error = null
                            try {
                                // The token is read from TokenStore when the button is clicked,
                                // not passed in by the caller.
                                val token = TokenStore(ctx).token()
                                // When no token is stored, no request is sent and the flow still
                                // closes the dialog and calls onDeleted.
                                if (token != null) api.delete("/me?confirm=DELETE", token)
                                open = false
                                onDeleted()
                            } catch (e: ApiException) {
                                // Any other ApiException leaves the dialog open and shows the
                                // exception's message under the text field.
                                if (e.isUnauthorized) { open = false; onDeleted() }
                                else error = e.message
                            } finally {
                                // Runs on success and on failure, so the buttons are always
                                // enabled again afterwards.
                                busy = false
                            }
                        }
                    },
                    enabled = confirmText == "DELETE" && !busy
                ) { Text(stringResource(R.string.delete_confirm_btn)) }
            },
            dismissButton = {
                TextButton(onClick = { open = false }, enabled = !busy) {
                    Text(stringResource(R.string.cancel_btn))
                }
            },
            title = { Text(stringResource(R.string.delete_account_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("This permanently deletes your Nimbus account, reminders, messages, friends, devices and history. It can't be undone. Type DELETE to confirm.")
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it.trim() },
                        label = { Text("DELETE") },
                        singleLine = true
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}

/** Opens the legal pages in the browser. */
object Legal {
    fun open(context: Context, url: String) {
        // runCatching swallows any failure to start the activity, such as
        // ActivityNotFoundException when no app handles the URL, so a tap then does nothing.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not an
            // Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/**
 * Records that the user accepted legal [version]. A 401 ends the session; another error is shown
 * through [setError]; success runs [onAccepted].
 */
suspend fun acceptLegal(
    api: ApiClient,
    token: String,
    version: String,
    onSessionEnded: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    onAccepted: () -> Unit,
    checked: Boolean,
) {
    // Sets busy and clears the last error before the request, so the UI shows progress and no
    // stale message.
    setBusy(true); setError(null)
    try {
        // The body carries the accepted version together with the checked flag as "accepted".
        api.post("/legal/accept", token, JSONObject().put("version", version).put("accepted", checked))
        // Runs only if post returns without throwing.
        onAccepted()
    } catch (e: ApiException) {
        if (e.isUnauthorized) onSessionEnded() else setError(e.message)
    } finally {
        // Clears busy on every path, including after onSessionEnded or an error.
        setBusy(false)
    }
}
