/*
 * Builds the Settings screen in Compose as one scrolling column: wake-word, voice, permission,
 * update and account controls first, then the scheduled news tasks and the device list. Each
 * section keeps its own remembered state, coroutine scope and ApiClient. Server calls run in
 * launched coroutines that write either their result or the ApiException message back into that
 * state, and the write recomposes the section. Grant checks read the system on every
 * recomposition, and the resume and permission counters are read so that returning from a system
 * screen or answering a prompt recomposes and re-checks. Devices refetches its list whenever its
 * reload counter is bumped by an add or a remove.
 */
package com.melrelio.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Counts the screen's resumes, so grants given in the system's settings screens are read again
 * when the user comes back.
 */
@Composable
private fun resumeTick(): Int {
    // The counter only grows; its value matters only as a change that invalidates whoever read it.
    var tick by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner gets a fresh observer and the old one is
    // removed in onDispose instead of outliving the composition.
    DisposableEffect(lifecycle) {
        // Only ON_RESUME counts. A newly added observer is brought up to the current state, so the
        // resume of an already visible screen bumps the counter too.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) tick++ }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Returning the value makes the caller read the state, so each bump recomposes the caller.
    return tick
}

/** Starts a system settings screen from the app's context. */
private fun Context.openSettings(intent: Intent) = startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * The top padding separates each section title from the controls above it.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))

/**
 * The Settings page: wake word, account, voice, grants, reminders and updates, then scheduled
 * updates and devices, all in one scrolling column.
 */
@Composable
fun SettingsPage(token: String, onSignOut: () -> Unit, onSetupAgain: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client is kept for this page's composition and reused by every update check.
    val api = remember { ApiClient() }
    val tick = resumeTick()
    // Bumped by the permission callback whatever the answer, because the microphone check reads
    // the system directly rather than the result.
    var micTick by remember { mutableIntStateOf(0) }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micTick++ }
    // Read from storage once; the switch below then writes both this state, for the screen, and
    // the stored setting.
    var announce by remember { mutableStateOf(UserName.announcements(ctx)) }
    // update holds an offer from AppUpdater.check (null when none was found or no check has run);
    // updateInfo holds the status or error line.
    var update by remember { mutableStateOf<AppUpdater.Update?>(null) }
    var updateInfo by remember { mutableStateOf<String?>(null) }
    // Read so the grant checks below run again after each resume or permission answer.
    tick + micTick
    // Evaluated on each recomposition, so the microphone button at the bottom of this group
    // disappears once access is granted.
    val micMissing = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        wakeWordSettings()
        OutlinedButton(onClick = onSignOut, content = signOutText)
        Row {
            // The same pages the consent at sign-up links to.
            TextButton(onClick = { Legal.open(ctx, "https://nimbus.example/terms") }, content = termsText)
            TextButton(onClick = { Legal.open(ctx, "https://nimbus.example/privacy") }, content = privacyText)
            TextButton(onClick = { Legal.open(ctx, "https://nimbus.example/security") }, content = securityText)
        }
        voicePicker()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Read new messages aloud", Modifier.weight(1f))
            // Writing the state redraws the switch at once; the stored setting is what the message
            // path reads later.
            Switch(checked = announce, onCheckedChange = { announce = it; UserName.setAnnouncements(ctx, it) })
        }
        // The launcher's callback bumps micTick, which re-runs the microphone check above.
        if (micMissing) Button(onClick = { askMic.launch(Manifest.permission.RECORD_AUDIO) }, content = allowMicrophoneText)
        Text(
            "Make MelreLio your default assistant to reach Badde from the home button.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Nothing is read back from the default-apps screen; the system keeps that choice.
        OutlinedButton(
            onClick = { ctx.openSettings(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)) },
            content = openDefaultAppsText,
        )
        // Checked again after each resume because tick is read above, so this text and button
        // vanish once access is given in system settings.
        if (!Ability.Notifications.granted(ctx)) {
            Text(
                "Notification access lets Badde read and reply to your messages.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(onClick = { Skills.openAbilitySettings(ctx, Ability.Notifications) }, content = allowText)
        }
        OutlinedButton(onClick = onSetupAgain, content = runFirstTimeSetupText)
        OutlinedButton(onClick = { ReminderScheduler.sendTest(ctx) }, content = sendTestReminderButtonContent)
        // The "package:<name>" URI makes the system open this app's own details page.
        OutlinedButton(
            onClick = {
                ctx.openSettings(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")),
                )
            },
            content = appSettingsText,
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Clearing first keeps an old message from sitting beside a new result; update
                    // keeps its previous value until check returns.
                    updateInfo = null
                    try {
                        // check returns null when there is nothing newer, which turns into the
                        // up-to-date line; an ApiException shows its message instead.
                        update = AppUpdater.check(api)
                        if (update == null) updateInfo = "You're up to date."
                    } catch (e: ApiException) {
                        updateInfo = e.message
                    }
                }
            },
            content = checkForUpdatesText,
        )
        // Shown while an offer is held; nothing here clears the offer after an install starts.
        update?.let { u ->
            Text("Version ${u.versionName} is available. ${u.notes}")
            Button(onClick = {
                scope.launch {
                    // A failed download leaves the offer on screen so it can be tried again.
                    try { AppUpdater.install(ctx, u) } catch (e: Exception) { updateInfo = e.message ?: "Couldn't update." }
                }
            }) { Text("Update now") }
        }
        updateInfo?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Deletion reuses the sign-out callback, so a deleted account leaves the page the same way
        // as signing out.
        DeleteAccountButton(onDeleted = onSignOut)

        HorizontalDivider()
        SectionTitle("Scheduled updates")
        ScheduledUpdates()

        HorizontalDivider()
        SectionTitle("Devices")
        Devices(token)
    }
}

/** Lists the user's news tasks from the server into [tasksState]; a failure is shown in [infoState]. */
fun loadUpdates(
    scope: CoroutineScope,
    api: ApiClient,
    context: Context,
    tasksState: MutableState<List<JSONObject>>,
    infoState: MutableState<String?>,
) {
    // Runs on the caller's scope, so the request is cancelled with the composition that owns that
    // scope.
    scope.launch {
        try {
            // The token is read from TokenStore on each call; the response is expected to carry a
            // "tasks" array.
            val tasks = api.get("/badde/tasks", TokenStore(context).token()).getJSONArray("tasks")
            // The whole list is replaced: an array of three objects maps indexes 0, 1 and 2 to
            // three JSONObjects in the same order.
            tasksState.value = (0 until tasks.length()).map { tasks.getJSONObject(it) }
        } catch (e: ApiException) {
            // On failure the list stays as it was and only the message changes.
            infoState.value = e.message
        }
    }
}

/** Scheduled news: the tasks with Remove, then a topic with its kind and Add. */
@Composable
private fun ScheduledUpdates() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient() }
    // Kept as MutableState objects rather than delegated vars so they can be handed to loadUpdates
    // and the add and remove helpers, which write them.
    val tasksState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val topicState = remember { mutableStateOf("") }
    val breakingState = remember { mutableStateOf(false) }
    // Keyed on Unit, so the list loads once when this section enters composition; later refreshes
    // are left to the helpers that get the same states.
    LaunchedEffect(Unit) { loadUpdates(scope, api, ctx, tasksState, infoState) }

    tasksState.value.forEach { task ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // optString yields an empty line when a task has no description.
            Text(task.optString("description"), Modifier.weight(1f))
            // The task object and every state go to removeUpdateTask, which decides how the list
            // and message change.
            TextButton(
                onClick = { scope.launch { removeUpdateTask(api, task, ctx, scope, tasksState, infoState) } },
                content = removeText,
            )
        }
    }
    voiceHelpText()
    OutlinedTextField(
        value = topicState.value,
        onValueChange = { topicState.value = it },
        placeholder = topicPlaceholderText,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both radio buttons share one boolean: false is the every-morning kind, true is breaking
        // news.
        RadioButton(selected = !breakingState.value, onClick = { breakingState.value = false })
        everyMorningText()
        RadioButton(selected = breakingState.value, onClick = { breakingState.value = true })
        breakingNewsText()
    }
    // Disabled until the topic holds non-whitespace text.
    Button(
        onClick = { scope.launch { createUpdateTask(api, ctx, breakingState, topicState, infoState, scope, tasksState) } },
        enabled = topicState.value.isNotBlank(),
        content = addText,
    )
    infoState.value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/** A JSON string that may be missing or null. */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * The agent script for a newly added PC: run in PowerShell on that PC, it links the PC to the
 * account with its own token.
 */
private fun agentScript(agentToken: String) =
    "\$env:MELRELIO_API = \"${ApiClient.base}\"\n" +
        "\$env:MELRELIO_AGENT_TOKEN = \"$agentToken\"\n" +
        "irm \"\$env:MELRELIO_API/downloads/agent.ps1\" | iex"

/** Devices: the list with controls and Remove, then adding a PC or a router. */
@Composable
private fun Devices(token: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { ApiClient() }
    var devices by remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    // Bumped after a device is added or removed; the effect below is keyed on it, so each bump
    // refetches the list.
    var reload by remember { mutableIntStateOf(0) }
    var info by remember { mutableStateOf<String?>(null) }
    // A non-null token swaps the add form for the script view until Done is tapped.
    var agentToken by remember { mutableStateOf<String?>(null) }
    // "pc" or "router" chooses which fields show and what the Add button requires.
    var kind by remember { mutableStateOf("pc") }
    // These are MutableState objects so addDeviceSubmit can read and write them from outside this
    // composable.
    val busyState = remember { mutableStateOf(false) }
    val nameState = remember { mutableStateOf("") }
    val methodState = remember { mutableStateOf("ssh") }
    val hostState = remember { mutableStateOf("") }
    val portState = remember { mutableStateOf("") }
    val userState = remember { mutableStateOf("") }
    val passState = remember { mutableStateOf("") }
    val tlsState = remember { mutableStateOf(false) }

    // A new reload value cancels a fetch still running and starts a fresh one.
    LaunchedEffect(reload) {
        try {
            // Uses the token passed in from the page, not TokenStore.
            val list = api.get("/devices", token).getJSONArray("devices")
            devices = (0 until list.length()).map { list.getJSONObject(it) }.map {
                // A missing or null "online" becomes null and shows as Status unknown rather than
                // Offline; text() keeps a JSON null as null instead of the string "null".
                DeviceItem(
                    it.getString("id"), it.optString("kind"), it.optString("name"),
                    if (it.isNull("online")) null else it.optBoolean("online"),
                    it.text("installId"), it.text("method"), it.text("detail"),
                )
            }
        } catch (e: ApiException) {
            info = e.message
        }
    }

    devicesHelpText()
    // key(item.id) ties each card's remembered field text and output to its device id, so removing
    // one device doesn't shift another card's state onto its neighbour.
    devices.forEach { item -> key(item.id) { DeviceControls(item, token, api) { reload++ } } }

    // The script embeds ApiClient.base and the new device's own token.
    val script = agentToken?.let { agentScript(it) }
    if (script != null) {
        Text(script, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    ctx.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("MelreLio agent script", script))
                },
                content = copyScriptText,
            )
            // openSettings adds FLAG_ACTIVITY_NEW_TASK to the chooser, which starting it from this
            // context needs.
            OutlinedButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, script)
                    ctx.openSettings(Intent.createChooser(send, "Send to my PC"))
                },
                content = sendToPcText,
            )
            // Done drops the token, which brings the add form back; this screen keeps the token
            // nowhere else.
            Button(onClick = { agentToken = null; info = null }, content = doneText)
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = kind == "pc", onClick = { kind = "pc" })
            Text("PC")
            RadioButton(selected = kind == "router", onClick = { kind = "router" })
            Text("Router")
        }
        OutlinedTextField(nameState.value, { nameState.value = it }, label = nameText, singleLine = true)
        // Router fields only appear for routers; a PC is added with just its name.
        if (kind == "router") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = methodState.value == "ssh", onClick = { methodState.value = "ssh" })
                sshRecommendedText()
                RadioButton(selected = methodState.value == "api", onClick = { methodState.value = "api" })
                routerOsApiText()
            }
            OutlinedTextField(hostState.value, { hostState.value = it }, label = addressHelpText, singleLine = true)
            OutlinedTextField(userState.value, { userState.value = it }, label = usernameText, singleLine = true)
            OutlinedTextField(
                passState.value, { passState.value = it }, label = passwordText, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        // Enabled when no add is running, a name is given and, for a router, a host too; a named
        // router with an empty host stays disabled.
        Button(
            onClick = {
                scope.launch {
                    // On success the message shows, a returned agent token switches to the script
                    // view, name, host, user and password are cleared and the list reloads; kind
                    // and method keep their values.
                    addDeviceSubmit(
                        kind, api, ctx,
                        onAdded = { message, agent ->
                            info = message
                            agentToken = agent
                            nameState.value = ""; hostState.value = ""; userState.value = ""; passState.value = ""
                            reload++
                        },
                        onError = { info = it },
                        busyState, nameState, methodState, hostState, portState, userState, passState, tlsState,
                    )
                }
            },
            enabled = !busyState.value && nameState.value.isNotBlank() &&
                (kind == "pc" || hostState.value.isNotBlank()),
        ) { Text("Add device") }
    }
    info?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/**
 * One device: its state and detail, Remove, and the controls of its kind. Commands use the action
 * names the voice path sends; Reboot and Shut down go through the screen-lock confirmation.
 */
@Composable
private fun DeviceControls(item: DeviceItem, token: String, api: ApiClient, onRemoved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One text field per card, used by the router command box or the PC open box depending on the
    // kind.
    var field by remember { mutableStateOf("") }
    // The last command result or error, shown at the bottom of the card until the next command
    // replaces it.
    var output by remember { mutableStateOf<String?>(null) }

    // POSTs {"action": action, "args": args}; send("lock") sends {"action":"lock","args":{}}. The
    // reply's "result" is shown, or "Done." when it has none.
    fun send(action: String, args: JSONObject = JSONObject()) {
        scope.launch {
            output = try {
                api.post("/devices/${item.id}/commands", token, JSONObject().put("action", action).put("args", args))
                    .optString("result", "Done.")
            } catch (e: ApiException) {
                // An error without a message falls back to naming the device.
                e.message ?: "${item.name} didn't answer."
            }
        }
    }
    // Sends nothing itself: it opens ConfirmActivity with the device id, the action and a prompt
    // such as "Reboot" followed by the device name.
    fun confirm(action: String, label: String) =
        ctx.startActivity(ConfirmActivity.intent(ctx, item.id, action, "$label ${item.name}"))

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall)
                    // online is three-valued: true and false come from the server, null means it
                    // didn't report.
                    val state = when (item.online) { true -> "Online"; false -> "Offline"; null -> "Status unknown" }
                    // listOfNotNull drops a null detail, so the line reads "Online · <detail>" or
                    // just "Offline".
                    Text(
                        listOfNotNull(state, item.detail).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // onRemoved lets the list reload; the second callback puts any removal message
                // into this card's output.
                TextButton(onClick = { scope.launch { removeDevice(api, item, ctx, onRemoved) { output = it } } }, content = removeText)
            }
            // A kind other than "router" or "pc" shows only the name, state and Remove.
            when (item.kind) {
                "router" -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { send("status") }, content = statusText)
                        OutlinedButton(onClick = { send("users") }, content = usersOnlineText)
                        // Reboot goes through confirm, while status and users are sent straight
                        // away.
                        OutlinedButton(onClick = { confirm("reboot", "Reboot") }, content = rebootText)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            field, { field = it }, placeholder = interfacePrintStatsText, singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // A router command is sent as the action itself, as the voice path sends it.
                        TextButton(onClick = { send(field.trim()) }, enabled = field.isNotBlank(), content = runText)
                    }
                }
                "pc" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            field, { field = it }, label = appOrGameToOpenText, singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The trimmed text travels as args.app of an "open" command.
                        TextButton(
                            onClick = { send("open", JSONObject().put("app", field.trim())) },
                            enabled = field.isNotBlank(),
                            content = openText,
                        )
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { send("status") }, content = statusButtonText)
                        OutlinedButton(onClick = { send("lock") }, content = lockText)
                        // Shut down goes through confirm; status and lock are sent straight away.
                        OutlinedButton(onClick = { confirm("shutdown", "Shut down") }, content = shutDownText)
                    }
                }
            }
            output?.let { Text(it) }
        }
    }
}

/**
 * "Hey <name>" on or off, its sensitivity, the overlay grant, training on the user's own voice
 * and the last detection.
 */
@Composable
fun WakeWordSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = resumeTick()
    val name = remember { WakeSettings.assistantName(ctx) }
    var enabled by remember { mutableStateOf(WakeSettings.enabled(ctx)) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The slider's default range is 0 to 1; each change is written through to WakeSettings.
    var level by remember { mutableFloatStateOf(WakeSettings.sensitivityLevel(ctx)) }
    var learned by remember { mutableStateOf(WakeSettings.learned(ctx)) }
    var heard by remember { mutableStateOf<String?>(null) }
    var listening by remember { mutableStateOf(false) }
    val trainer = remember { WakeTrainer(ctx) }
    // Bumped each time training starts and handed with the trainer to WakeTrainingDisposable.
    val step = remember { mutableIntStateOf(0) }
    // Keyed on the remembered trainer, so the effect is set up once and disposed when this section
    // leaves composition.
    DisposableEffect(trainer) { WakeTrainingDisposable(trainer, ctx, step) }

    fun turnOn() = scope.launch {
        error = null
        try {
            // The model is fetched first, so the switch turns on only once the service can run.
            if (!WakeModel.isReady(ctx)) {
                // A non-null progress disables the switch and shows the bar; starting at 0 makes
                // the bar appear before the first update arrives.
                progress = 0f
                WakeModel.download(ctx) { progress = it }
            }
            enabled = true
            // start() also turns the setting on.
            WakeWordService.start(ctx)
        } catch (e: Exception) {
            // A failure in the download leaves the switch off; the message appears under the
            // switch.
            error = e.message ?: "Couldn't download the voice model."
        } finally {
            // Runs on every outcome, re-enabling the switch and hiding the bar.
            progress = null
        }
    }

    SectionTitle("Wake word")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Hey $name", Modifier.weight(1f))
        Switch(
            checked = enabled,
            enabled = progress == null,
            onCheckedChange = { on ->
                if (on) turnOn() else {
                    // The stored setting goes off before the service is stopped.
                    WakeSettings.setEnabled(ctx, false)
                    enabled = false
                    // Off stops the service, which takes its notification down with it.
                    ctx.stopService(Intent(ctx, WakeWordService::class.java))
                }
            },
        )
    }
    progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Text("Sensitivity", style = MaterialTheme.typography.bodySmall)
    Slider(value = level, onValueChange = { level = it; WakeSettings.setSensitivityLevel(ctx, it) })
    // Reading tick makes the overlay check below run again after the user returns from the overlay
    // permission screen.
    tick
    if (!Settings.canDrawOverlays(ctx)) {
        OutlinedButton(
            onClick = {
                ctx.openSettings(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
            },
            content = ComposableSingletonsMainActivityKt.allowOverlayButton,
        )
    }

    Text(
        "Teach $name your voice: tap Start and say \"Hey $name\".",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping pauses the service, bumps step and marks listening before the trainer starts, so
        // the button is disabled during the attempt.
        Button(
            onClick = {
                // The service gives up the microphone while training; the disposable resumes it.
                WakeWordService.pause(ctx)
                step.intValue++
                listening = true
                trainer.listenOnce { text ->
                    listening = false
                    // The heard text is kept even when unusable, so the feedback below can say
                    // why.
                    heard = text
                    if (WakeTrainer.usable(text)) {
                        // The new list is shown and stored together, so the screen and the saved
                        // phrases match.
                        learned = learned + text
                        WakeSettings.setLearned(ctx, learned)
                    }
                }
            },
            enabled = !listening,
            content = ComposableSingletonsMainActivityKt.startTrainingButton,
        )
        // Clears both the stored and the shown phrases; disabled while none are learned.
        OutlinedButton(
            onClick = { WakeSettings.setLearned(ctx, emptyList()); learned = emptyList() },
            enabled = learned.isNotEmpty(),
            content = ComposableSingletonsMainActivityKt.forgetLearnedButton,
        )
    }
    if (listening) Text("Listening…")
    heard?.let {
        Text(
            when {
                // Blank is checked before usable, so an empty result asks for a retry rather than
                // explaining the rules.
                it.isBlank() -> "I didn't catch that. Try again."
                WakeTrainer.usable(it) -> "Heard \"$it\". Learned."
                else -> "Heard \"$it\". Start with \"hey\" and say two to four words."
            },
        )
    }
    if (learned.isNotEmpty()) Text("Learned: ${learned.joinToString()}", style = MaterialTheme.typography.bodySmall)
    // Shown only once a detection has left a non-blank phrase; confidence is printed to two
    // decimals, so 0.8734 reads 0.87.
    if (WakeDiagnostics.lastHeard.isNotBlank()) {
        Text(
            "Last heard \"${WakeDiagnostics.lastHeard}\" (confidence ${"%.2f".format(WakeDiagnostics.lastConfidence)}), " +
                if (WakeDiagnostics.lastAccepted) "woke up." else "didn't wake.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The installed voices to choose from, a sample in the chosen one, and Automatic. */
@Composable
fun VoicePicker() {
    val ctx = LocalContext.current
    // Held in MutableState so the init callback, the sample button and VoicePickerDisposable all
    // reach the same engine.
    val engine = remember { mutableStateOf<TextToSpeech?>(null) }
    var voices by remember { mutableStateOf<List<Voice>>(emptyList()) }
    var selected by remember { mutableStateOf(VoiceStyle.selected(ctx)) }
    DisposableEffect(Unit) {
        // The voice list is filled only when the engine reports SUCCESS; until then no voices are
        // listed.
        engine.value = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) engine.value?.let { voices = VoiceStyle.choices(it) }
        }
        // VoicePickerDisposable is what this effect returns, so it runs when the picker leaves
        // composition.
        VoicePickerDisposable(engine)
    }

    SectionTitle("Voice")
    voices.forEach { v ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection is compared by voice name; the choice is stored and shown at once.
            RadioButton(selected = v.name == selected, onClick = { VoiceStyle.select(ctx, v.name); selected = v.name })
            Text(VoiceStyle.label(v), style = MaterialTheme.typography.bodySmall)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = {
                engine.value?.let {
                    // The stored choice is applied before speaking, and QUEUE_FLUSH cuts off any
                    // sample still playing.
                    VoiceStyle.apply(ctx, it)
                    it.speak(VoiceStyle.SAMPLE, TextToSpeech.QUEUE_FLUSH, null, "voice-sample")
                }
            },
            content = ComposableSingletonsMainActivityKt.hearItButton,
        )
        // Automatic stores null; the button is disabled when Automatic is already chosen.
        OutlinedButton(
            onClick = { VoiceStyle.select(ctx, null); selected = null },
            enabled = selected != null,
            content = ComposableSingletonsMainActivityKt.automaticVoiceButton,
        )
    }
}
