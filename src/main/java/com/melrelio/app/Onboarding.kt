/*
 * Builds the first-launch setup screen. It asks for a fixed set of runtime permissions once, then
 * shows a list of special-access steps, each pairing a check with an action that opens the
 * matching system screen. A counter state is bumped when the permission prompt returns and
 * whenever the screen resumes, so every check runs again on the next recomposition. Finishing
 * downloads the wake-word model if needed and starts the listening service, but only when the
 * microphone is allowed, and then hands control back through onDone.
 */
package com.melrelio.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/** Runtime permissions, asked together in one multi-permission prompt. */
private fun getRuntimePermissions(): Array<String> = buildList {
    // POST_NOTIFICATIONS is only a runtime permission from API 33, so the array has six entries
    // there and five on older versions.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // These five are requested on every version. The same array also drives the missing-permission
    // count on the screen.
    add(Manifest.permission.RECORD_AUDIO)
    add(Manifest.permission.READ_CONTACTS)
    add(Manifest.permission.READ_CALL_LOG)
    add(Manifest.permission.CALL_PHONE)
    add(Manifest.permission.READ_CALENDAR)
}.toTypedArray()

/** The special grants a manifest permission can't give — each opens the exact screen or
 *  prompt for that grant. */
private fun specialSteps(): List<Step> = buildList {
    // Each Step's isDone and open receive the screen's Context. The list order sets which required
    // step the Next button offers first.
    add(Step(
        "Read message notifications",
        "So Badde can tell you who messaged on WhatsApp, spot programs, and reply for you.",
        optional = false,
        isDone = { MessageStore.isListenerEnabled(it) },
        open = { Skills.openAbilitySettings(it, Ability.Notifications) },
    ))
    // The package: URI makes Settings open on this app's own entry. FLAG_ACTIVITY_NEW_TASK lets
    // the intent start from a Context that may not be an Activity.
    add(Step(
        "Show over other apps",
        "So Badde's orb can pop up over whatever you're doing when you say its name.",
        optional = false,
        isDone = { Settings.canDrawOverlays(it) },
        open = {
            it.startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${it.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
    ))
    // The exact-alarm check and its settings action only exist from API 31 (S), so below that this
    // step is left out and the list is one entry shorter.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) add(Step(
        "Exact reminders",
        "So routine reminders arrive on the minute, not up to 10 minutes late.",
        optional = false,
        isDone = { it.getSystemService(android.app.AlarmManager::class.java).canScheduleExactAlarms() },
        open = {
            it.startActivity(Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${it.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
    ))
    // Done once the system reports this package as exempt from battery optimizations. The intent
    // asks for that exemption for this package directly.
    add(Step(
        "Keep Badde running",
        "Stops the phone's battery saver from switching Badde off, so it always hears its name.",
        optional = false,
        isDone = {
            it.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(it.packageName)
        },
        open = {
            it.startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${it.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
    ))
    // The check asks PackageManager whether this app may request package installs. The screen to
    // grant it is opened by AppUpdater.
    add(Step(
        "Install updates",
        "So new versions of MelreLio install with one tap.",
        optional = false,
        isDone = { it.packageManager.canRequestPackageInstalls() },
        open = { AppUpdater.openInstallPermission(it) },
    ))
    // This is the only step with optional = true. nextStep skips it, so it never drives the Next
    // button and only appears in the card with its own Open button.
    add(Step(
        "Phone control (optional)",
        "Lets Badde go back, lock the screen and take screenshots when you ask. " +
        "Find MelreLio under Accessibility.",
        optional = true,
        isDone = { BaddeControlService.enabled(it) },
        open = { BaddeControlService.openSettings(it) },
    ))
}

/** First-launch setup: asks the runtime permissions, then walks through the special grants,
 *  re-checking them whenever the screen resumes. Any step can be skipped. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // State: statusTick exists only to force recomposition, askedRuntime stays false until the
    // prompt returns, and error holds the last failure text. A non-null downloadProgress means a
    // download is running and disables both Finish and Skip.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the step list is built once. Its isDone lambdas still run again on each
    // recomposition.
    val steps = remember { specialSteps() }
    var statusTick by remember { mutableIntStateOf(0) }
    var askedRuntime by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The result map is ignored. Flipping askedRuntime and bumping the tick makes missing re-read
    // the real grant state via checkSelfPermission.
    val runtime = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { askedRuntime = true; statusTick++ }
    // Keyed on Unit, so the prompt fires once, when the screen first enters composition.
    LaunchedEffect(Unit) { runtime.launch(getRuntimePermissions()) }

    // Special grants have no result callback — re-check on return from Settings.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle. The observer is removed on dispose so it doesn't outlive the screen.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) statusTick++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Read so the checks below run again whenever the tick changes.
    statusTick
    // Recomputed on every recomposition. For example, if RECORD_AUDIO and CALL_PHONE are denied,
    // missing has two entries and the card reads "2 still to allow".
    val missing = getRuntimePermissions().filter {
        ctx.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    // Picks the first required step that isn't done, in list order. For example, with
    // notifications granted but overlay not, Next offers "Show over other apps". Once all required
    // steps are done it is null, even if phone control is still off.
    val nextStep = steps.firstOrNull { !it.isDone(ctx) && !it.optional }

    // Runs in the composition's scope. Without the microphone grant it skips the model and service
    // entirely and goes straight to onDone.
    fun finish() = scope.launch {
        error = null
        try {
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                if (!WakeModel.isReady(ctx)) {
                    // Setting 0 first shows the progress bar and disables both buttons before the
                    // first progress callback arrives.
                    downloadProgress = 0f
                    WakeModel.download(ctx) { downloadProgress = it }
                }
                // The service is started only after the model is present, either because it was
                // already ready or because download returned without throwing.
                WakeWordService.start(ctx)
            }
            onDone()
        } catch (e: Exception) {
            error = (e.message ?: "Couldn't finish setup.") +
                " You can turn on \"Hey Badde\" later in Settings."
            downloadProgress = null
        }
    }

    // The whole setup screen scrolls, so the buttons below the card stay reachable.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BaddeOrb(VoiceState.Idle, level = 0f, Modifier.size(140.dp))
        Text("Let's set Badde up", style = MaterialTheme.typography.headlineMedium)
        Text(
            "A few permissions let Badde hear you, read your messages and calls for you, " +
            "and remind you on time. Everything is read on your phone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 520.dp),
        )

        // The setup card lists every grant step, each with its own Open button.
        Card(
            Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp),
            shape = RoundedCornerShape(20.dp),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the check mark only when every runtime permission is granted.
                    StepMark(missing.isEmpty())
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text("Microphone, notifications, contacts, calls, calendar",
                            style = MaterialTheme.typography.titleSmall)
                        Text(if (missing.isEmpty()) "All allowed" else "${missing.size} still to allow",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Appears only after the prompt has returned. It opens this app's details page
                    // so the rest can be granted by hand, and coming back resumes the screen and
                    // refreshes the count.
                    if (missing.isNotEmpty() && askedRuntime) {
                        TextButton(onClick = {
                            ctx.startActivity(Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${ctx.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }) {
                            Text("App info")
                        }
                    }
                }
                // Each row calls isDone again, separately from nextStep. Steps already done lose
                // their Open button.
                steps.forEach { s ->
                    val done = s.isDone(ctx)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StepMark(done)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(s.title, style = MaterialTheme.typography.titleSmall)
                            Text(s.why, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        if (!done) TextButton(onClick = { s.open(ctx) }) { Text("Open") }
                    }
                }
            }
        }

        // Present only while a download runs. The value comes from the download callback, starting
        // at 0.
        downloadProgress?.let { p ->
            LinearProgressIndicator(
                progress = { p },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 560.dp),
            )
            Text("Downloading Badde's voice model (41 MB, once)…",
                style = MaterialTheme.typography.bodySmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }

        when {
            // Waits only until the prompt has been answered; denied permissions don't block
            // afterwards. For example, with missing non-empty, askedRuntime true and nextStep
            // null, the Finish button shows.
            missing.isNotEmpty() && !askedRuntime ->
                Text("Answer the pop-ups to continue…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Opens the first unfinished required step. Returning from Settings resumes the
            // screen, which re-checks the steps and moves the button on.
            nextStep != null -> Button(
                { nextStep.open(ctx) },
                Modifier.fillMaxWidth().widthIn(max = 560.dp).height(52.dp),
            ) { Text("Next: ${nextStep.title}") }

            else -> Button(
                onClick = ::finish,
                enabled = downloadProgress == null,
                modifier = Modifier.fillMaxWidth().widthIn(max = 560.dp).height(52.dp),
            ) { Text("Finish setup") }
        }

        // Every step stays skippable — each has its own Open button up in the card.
        TextButton(onClick = onDone, enabled = downloadProgress == null) { Text("Skip for now") }
        // Keeps space below the skip button at the end of the scrolling column.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shows a check tinted with the primary color when done, and a plus in the outline color
 * otherwise. The content description gives screen readers "Done" or "To do".
 */
@Composable
private fun StepMark(done: Boolean) {
    Icon(
        painterResource(if (done) R.drawable.ic_check else R.drawable.ic_plus),
        if (done) "Done" else "To do",
        Modifier.size(24.dp),
        tint = if (done) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.outline,
    )
}
