/*
 * Hosts the entry activity and the top-level Compose screens. MainActivity sets up background work
 * when it is created and passes the launching intent's open_tab to MelreLioApp, which picks
 * sign-in, onboarding or the main shell from the stored token and an onboarded flag. SignInScreen
 * loads the server's auth config and signs in with Google or, when the server allows it, email and
 * password, handing the token up. PlanScreen turns a goal into a proposed routine that is stored
 * only on approval. Both screens disable their buttons while a busy flag is set and show errors at
 * the bottom.
 */
package com.melrelio.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * onCreate and onNewIntent both check for resume_wake: onCreate covers a fresh launch, onNewIntent
 * an intent delivered to this running instance.
 */
class MainActivity : ComponentActivity() {
    /** Long-polls the backend for messages while the app runs; it waits while signed out. */
    private val inbox by lazy { InboxListener(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the system bars from here on; SignInScreen pads itself with
        // safeDrawingPadding to stay clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Make sure the reminder notification channel exists.
        ensureReminderChannel(this)
        // Alarms don't survive a restart of the phone or an update of the app: set them again.
        ReminderScheduler.rescheduleAll(this)
        UpdateWatcher.schedule(this)
        // The lazy listener is created on this first use and runs in lifecycleScope; onDestroy
        // stops it again.
        inbox.start(lifecycleScope)
        // Restart the wake-word service when the launching intent asks for it.
        resumeWakeIfAsked(intent)
        // The tab to open, if the launching intent names one — null otherwise.
        val openTab = intent?.getStringExtra("open_tab")
        // openTab is read only here from the creating intent, so an intent arriving later through
        // onNewIntent does not change the tab.
        setContent { BaddeTheme { MelreLioApp(openTab) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        resumeWakeIfAsked(intent)
    }

    override fun onDestroy() {
        // Pairs with inbox.start in onCreate.
        inbox.stop()
        super.onDestroy()
    }

    private fun resumeWakeIfAsked(intent: Intent?) {
        // All three must hold: the extra is true, wake-word is enabled in settings and the model
        // is ready. A missing extra defaults to false, and a null intent compares as not true.
        if (intent?.getBooleanExtra("resume_wake", false) == true &&
            WakeSettings.enabled(this) && WakeModel.isReady(this)
        ) {
            // runCatching drops any failure to start the service, so the app still opens when the
            // start fails.
            runCatching { WakeWordService.start(this) }
        }
    }
}

/**
 * The app's root: the sign-in screen while signed out, first-run setup once (remembered in the
 * preferences), then the tab shell behind the legal re-consent gate. [openTab] names the tab to
 * start on by its label.
 */
@Composable
fun MelreLioApp(openTab: String?) {
    val ctx = LocalContext.current
    // Remembered so recomposition reuses one store and one preferences object.
    val store = remember { TokenStore(ctx) }
    val prefs = remember { ctx.getSharedPreferences("melrelio_prefs", Context.MODE_PRIVATE) }
    // Starts from the stored token, so a signed-in user skips the sign-in screen on launch;
    // assigning it recomposes into the matching branch below.
    var token by remember { mutableStateOf(store.token()) }
    // Read from the preferences once; later changes go through setOnboarded.
    var onboarded by remember { mutableStateOf(prefs.getBoolean("onboarded", false)) }
    // Signing out, a 401 anywhere and Settings' "Sign out" all end here.
    val endSession = { store.clear(); token = null }
    // Writes the flag to the preferences and to state together, so the choice survives a restart
    // and the screen switches at once; apply writes in the background.
    fun setOnboarded(done: Boolean) {
        prefs.edit().putBoolean("onboarded", done).apply()
        onboarded = done
    }
    // Copied into a local val so the smart cast to String holds in the branches; a delegated var
    // can't be smart-cast.
    val signedIn = token
    // Order decides: no token always shows sign-in, even with onboarding pending, and onboarding
    // comes before the legal gate.
    when {
        // The token is saved before the state changes, so it is already stored when the app
        // recomposes into the next screen.
        signedIn == null -> SignInScreen { store.save(it); token = it }
        !onboarded -> OnboardingScreen(onDone = { setOnboarded(true) })
        else -> LegalGate(signedIn, endSession) {
            // onSetupAgain clears the flag, sending the user back to onboarding while staying
            // signed in.
            Shell(signedIn, openTab, endSession, onSetupAgain = { setOnboarded(false) })
        }
    }
}

/**
 * Sign-in with Google, or with email and password when the server allows them. The consent box
 * is shown when the server advertises a legal version, and its choice goes with the Google sign-in.
 */
@Composable
fun SignInScreen(onSignedIn: (token: String) -> Unit) {
    val ctx = LocalContext.current
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    // Null while loading or after a failed load; loadError tells the two apart.
    var config by remember { mutableStateOf<AuthConfig?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    var emailForm by remember { mutableStateOf(false) }
    // These stay MutableState holders rather than delegated vars because they are passed to
    // signInAttempt and runSignIn as objects.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val agreed = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val registering = remember { mutableStateOf(false) }
    // Both flows hand over the token first and the email second.
    val done: (String, String) -> Unit = { token, _ -> onSignedIn(token) }

    // Keyed on the attempt, so "Try again" loads the config anew.
    LaunchedEffect(attempt) {
        // Clearing the old error makes the branch below show the spinner during a retry instead of
        // the previous message.
        loadError = null
        try {
            config = GoogleAuth.config(api)
        } catch (e: Exception) {
            // config stays null on failure, which together with loadError selects the retry
            // branch.
            loadError = e.message ?: "Couldn't reach MelreLio."
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Read into a local so the smart cast to non-null holds in the branches below.
        val cfg = config
        // The back bar appears only in the email form; leaving the form also clears any error it
        // showed.
        if (emailForm) {
            TopAppBar(
                title = ComposableSingletonsMainActivityKt.emptyContent,
                navigationIcon = {
                    IconButton(
                        onClick = { emailForm = false; error.value = null },
                        content = ComposableSingletonsMainActivityKt.backIcon,
                    )
                },
            )
        }
        // The orb shows its thinking state while busy is set.
        BaddeOrb(if (busy.value) VoiceState.Thinking else VoiceState.Idle, 0f, Modifier.size(140.dp))
        Text("Meet Badde", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Sign in to keep your reminders, friends and messages with you.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Branches are checked in order: a failed load, then loading, then the email form, then
        // the Google buttons.
        when {
            cfg == null && loadError != null -> {
                Text(loadError!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                Button(onClick = { attempt++ }, content = ComposableSingletonsMainActivityKt.tryAgainButton)
            }
            cfg == null -> CircularProgressIndicator()
            emailForm -> {
                OutlinedTextField(
                    email.value, { email.value = it },
                    label = ComposableSingletonsMainActivityKt.emailLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    password.value, { password.value = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while busy, so a tap during a running attempt is ignored; registering
                // decides the label.
                Button(
                    onClick = { scope.launch { signInAttempt(api, done, busy, error, email, password, registering) } },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(if (registering.value) "Create account" else "Sign in") }
                // Switches between signing in and creating an account; the button above reads the
                // same flag.
                TextButton(onClick = { registering.value = !registering.value }, enabled = !busy.value) {
                    Text(if (registering.value) "I already have an account" else "New here? Create an account")
                }
            }
            else -> {
                // The consent box shows only when the server sent a legal version; agreed stays
                // false otherwise and is still passed to runSignIn.
                if (cfg.legalVersion != null) LegalConsent(agreed.value, { agreed.value = it })
                Button(
                    onClick = { scope.launch { runSignIn(ctx, cfg, api, done, busy, error, agreed) } },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    content = ComposableSingletonsMainActivityKt.continueWithGoogleButton,
                )
                // The email option is offered only when the server reports passwordLogin as true.
                if (cfg.passwordLogin) OutlinedButton(
                    onClick = { emailForm = true; error.value = null },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsMainActivityKt.useEmailInsteadButton,
                )
            }
        }
        // Errors from either flow share this one line, below everything else.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
    }
}

/**
 * Plan: a goal, typed or spoken, becomes a proposed routine; approving it stores and schedules its
 * reminder. Nothing is set until the user approves.
 */
@Composable
fun PlanScreen(token: String, onSessionEnded: () -> Unit) {
    val ctx = LocalContext.current
    val api = remember { ApiClient() }
    val scope = rememberCoroutineScope()
    val goal = remember { mutableStateOf("") }
    val availability = remember { mutableStateOf("") }
    // Null means no card is shown; approving or "Not now" sets it back to null.
    val proposal = remember { mutableStateOf<Proposal?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<String?>(null) }
    // The recognizer's first result replaces the goal text; a cancelled or empty result leaves it
    // as it was.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { goal.value = it }
    }

    /** Runs [block] with the buttons off, showing its errors; a 401 ends the session. */
    fun run(block: suspend () -> Unit) = scope.launch {
        // Clears the previous error before each action, so a stale message doesn't sit beside new
        // results.
        busy = true; error = null
        try {
            block()
        } catch (e: ApiException) {
            // A 401 ends the session instead of showing a message; other API errors show their own
            // message.
            if (e.isUnauthorized) onSessionEnded() else error = e.message
        } catch (e: Exception) {
            error = e.message ?: "Something went wrong. Please try again."
        } finally {
            // finally re-enables the buttons on success, failure and cancellation alike.
            busy = false
        }
    }

    // approveRoutine's callback sets the confirmation and clears the proposal, removing the card.
    // remindersVersion is bumped only after approveRoutine returns, so a thrown error leaves it
    // unchanged.
    fun approve(p: Proposal) = run {
        approveRoutine(api, p, token, ctx) { confirmation = it; proposal.value = null }
        Badges.remindersVersion.intValue++
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Plan a routine", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Tell Badde what you want to achieve. It suggests a schedule that fits your week.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            goal.value, { goal.value = it },
            label = ComposableSingletonsMainActivityKt.goalLabel,
            trailingIcon = {
                IconButton(
                    onClick = {
                        // Phones without a speech recognizer have no activity for this intent.
                        runCatching {
                            speech.launch(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                            )
                        }.onFailure { error = "Speech input isn't available on this phone." }
                    },
                    content = ComposableSingletonsMainActivityKt.speakIcon,
                )
            },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            availability.value, { availability.value = it },
            label = ComposableSingletonsMainActivityKt.availabilityLabel,
            modifier = Modifier.fillMaxWidth(),
        )
        // The old confirmation is cleared first so it doesn't stay under a new proposal.
        Button(
            onClick = { confirmation = null; run { proposeRoutine(api, token, goal, availability, proposal) } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = ComposableSingletonsMainActivityKt.suggestRoutineButton,
        )
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        proposal.value?.let { p ->
            val spec = p.spec()
            // Today is taken in the proposal's zone, not the phone's: at 23:30 Monday on the phone
            // but 01:30 Tuesday in p.zone, today is Tuesday.
            val today = LocalDate.now(p.zone).dayOfWeek
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(p.title, style = MaterialTheme.typography.titleMedium)
                    Text(p.action)
                    Text(p.rationale, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Shown in 24-hour form, for example 07:05.
                    Text("${spec.recurrenceLabel()} at ${p.time.format(DateTimeFormatter.ofPattern("HH:mm"))}")
                    // The first reminder is computed from the current moment in the proposal's
                    // zone.
                    Text("First reminder: ${spec.nextLabel(ZonedDateTime.now(p.zone))}", style = MaterialTheme.typography.bodySmall)
                    // Offered only when today isn't already among the proposed days.
                    if (today !in p.days) OutlinedButton(
                        onClick = { approve(p.copy(days = p.days + today)) },
                        enabled = !busy,
                        content = ComposableSingletonsMainActivityKt.alsoRemindMeTodayButton,
                    )
                    // Approves the proposal as given; the button above approves a copy with today
                    // added to its days.
                    Button(onClick = { approve(p) }, enabled = !busy, content = ComposableSingletonsMainActivityKt.approveButton)
                    // Discards the proposal without storing or scheduling anything.
                    TextButton(
                        onClick = { proposal.value = null },
                        enabled = !busy,
                        content = ComposableSingletonsMainActivityKt.notNowButton,
                    )
                }
            }
        }
        // The confirmation and the error can both show at once, since only an action's start
        // clears the error.
        confirmation?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
