/*
 * Sends typed requests straight to Skills.handle and checks the reply: its spoken text, a
 * follow-up intent, a missing ability, or a stop or unlock flag. Phone data comes from Rows, which
 * is registered under the contacts, call log and calendar authorities before each test.
 * MessageStore is shared between tests, so it is emptied before and after each one. Other state is
 * set through Robolectric shadows and the backend, so each test builds the world that its requests
 * read from. The last two tests drive BaddeVoice and check its turns and its busy flag.
 */
package com.melrelio.app

import android.Manifest.permission.*
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.CallLog.Calls
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Every family of Skills commands, typed as the Badde tab sends them, against the stand-in and test providers. */
class SkillsTest : AppTest() {
    private val app get() = context as Application
    /**
     * Uses the date format of the date reply, fixed to English so it matches whatever the test
     * locale is.
     */
    private val today get() = "Today is ${LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))}."

    private fun say(text: String) = runBlocking { Skills(context).handle(text) }

    /** Each reply to a request starts with its expected text. */
    private fun check(vararg cases: Pair<String, String>) =
        cases.forEach { (said, reply) -> say(said).speak.let { assertTrue("$said: $it", it.startsWith(reply)) } }

    /** Installs [pkg] labelled [label] with one activity answering [filters]. */
    private fun install(pkg: String, label: String, vararg filters: IntentFilter) {
        val pm = shadowOf(context.packageManager)
        // The label is set on the application info; this is the name the close reply speaks.
        val info = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = info })
        val main = ComponentName(pkg, "$pkg.Main")
        // The one activity is named pkg.Main and every filter is added to it, so launcher, alarm
        // and view intents all resolve to the same component.
        pm.addActivityIfNotPresent(main).applicationInfo = info
        filters.forEach { pm.addIntentFilterForActivity(main, it) }
    }

    private fun filter(action: String, scheme: String? = null, category: String = Intent.CATEGORY_DEFAULT) =
        IntentFilter(action).apply { addCategory(category); scheme?.let(::addDataScheme) }

    private fun listenToNotifications() = Settings.Secure.putString(context.contentResolver,
        "enabled_notification_listeners", ComponentName(context, MessageListenerService::class.java).flattenToString())

    /** The message store outlives a test; empty it before and after. */
    @Before @After fun forgetMessages() {
        // Asking for recent messages as of the largest possible time makes every stored message
        // out of date, so all of them are dropped.
        MessageStore.recent(now = Long.MAX_VALUE)
    }

    @Before fun providers() {
        // data lives in the companion and outlives each test, so it is cleared before the
        // providers are built again.
        Rows.data.clear()
        // Each authority gets its own Rows instance, and Rows.query picks its filter by the
        // authority of the uri.
        listOf("com.android.contacts", "call_log", "com.android.calendar")
            .forEach { Robolectric.buildContentProvider(Rows::class.java).create(it) }
    }

    @Test fun clockAndSmallTalk() {
        // A capacity of 12 percent is low enough for the battery reply to add the charger hint.
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 12)
        assertTrue(say("what time is it").speak.contains("it's ", ignoreCase = true))
        assertTrue(say("stop").stopSpeaking)
        check(
            "what's the date" to today,
            "battery" to "You're at 12 percent. Time to find a charger.",
            "help" to "I can play music",
            "how are you" to "Please open MelreLio and sign in first.",
        )
        TokenStore(context).save("expired")
        check("how are you" to "Please open MelreLio and sign in again.")
        signIn()
        check("how are you" to "Badde heard \"how are you\"")
    }

    @Test fun mediaAndApps() {
        signIn()
        install("com.google.android.youtube", "YouTube", filter(Intent.ACTION_VIEW, "vnd.youtube"))
        // Once a YouTube app answers the vnd.youtube scheme, a play request opens that scheme.
        assertEquals("vnd.youtube", say("play despacito").followUp!!.data!!.scheme)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        // With no music playing, pause only says so; once music is active, it sends a media pause
        // key.
        check("pause" to "Nothing's playing right now.")
        audio.setIsMusicActive(true)
        say("pause the music")
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, audio.dispatchedMediaKeyEvents.last().keyCode)
        install("com.example.sudoku", "Sudoku Master", filter(Intent.ACTION_MAIN, category = Intent.CATEGORY_LAUNCHER))
        assertEquals("com.example.sudoku", say("open sudoku").followUp!!.component!!.packageName)
        val closed = say("close sudoku")
        // The close reply names the app by its installed label, and the follow-up intent goes to
        // the home screen.
        assertTrue(closed.speak.contains("Sudoku Master") && closed.followUp!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test fun phone() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // Rows matches a contact when the name contains the last path segment of the query, so
        // "sam" finds this single row.
        Rows.data["com.android.contacts"] = listOf(arrayOf("Sam Okello", "0700123456"))
        val call = say("call sam").followUp!!
        // Without CALL_PHONE the request only opens the dialler with the number; after the grant
        // it places the call directly.
        assertEquals(Intent.ACTION_DIAL to "tel:0700123456", call.action to call.dataString)
        shadowOf(app).grantPermissions(CALL_PHONE)
        assertEquals(Intent.ACTION_CALL, say("call sam").followUp!!.action)
        install("com.example.clock", "Clock", filter(AlarmClock.ACTION_SET_ALARM), filter(AlarmClock.ACTION_SET_TIMER))
        val alarm = say("set an alarm for 7:30 am").followUp!!
        // "7:30 am" gives hour 7 and minute 30; a 5 minute timer becomes 300 seconds in
        // EXTRA_LENGTH.
        assertEquals(7 to 30, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, 0) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, 0))
        val timer = say("set a timer for 5 minutes")
        assertEquals(300, timer.followUp!!.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        assertTrue(timer.speak.contains("5 minutes"))
    }

    /**
     * Each request needs a grant or setting that this test has not given, and the reply must name
     * that ability.
     */
    @Test fun missingGrantsAskForTheirAbility() = mapOf(
        "go back" to Ability.Control,
        "call sam" to Ability.Contacts,
        "any missed calls" to Ability.CallLog,
        "what's on my calendar" to Ability.Calendar,
        "read my messages" to Ability.Notifications,
        "reply to sam saying hi" to Ability.Notifications,
        "any programs in my messages" to Ability.Notifications,
    ).forEach { (said, ability) -> assertEquals(said, ability, say(said).abilityNeeded) }

    @Test fun messages() {
        listenToNotifications()
        val now = System.currentTimeMillis()
        val replies = PendingIntent.getBroadcast(context, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val reply = Notification.Action.Builder(null, "Reply", replies).addRemoteInput(RemoteInput.Builder("text").build()).build()
        // Two messages from one sender on one app and one from another sender on a second app give
        // "3 messages from 2 people". The later of the two from the same sender is the one read as
        // the latest.
        MessageStore.add(SeenMessage("WhatsApp", "Sam", "Sam", "Church fellowship on Sunday at 4 pm", now - 60_000, reply))
        MessageStore.add(SeenMessage("WhatsApp", "Sam", "Sam", "Bring the chairs", now, reply))
        MessageStore.add(SeenMessage("Gmail", "Bank", "Bank", "Your statement is ready", now, null))
        check(
            "read my messages" to "You've got 3 messages from 2 people.",
            "read my whatsapp messages" to "You've got 2 messages on WhatsApp from 1 person. Sam sent 2, the latest says: Bring the chairs.",
            "what did bank say" to "Bank says on Gmail: Your statement is ready.",
            "any programs in my messages" to "I found 1 program: Church from Sam on Sunday",
        )
        // The reply text follows "saying", and the first word is capitalised before it is sent.
        say("reply to sam saying see you at 8")
        // The reply is sent as a broadcast through the message's RemoteInput action, and the text
        // is read back from the broadcast's results.
        val sent = RemoteInput.getResultsFromIntent(shadowOf(app).broadcastIntents.last())
        assertEquals("See you at 8", sent.getCharSequence("text").toString())
        install("com.example.calendar", "Calendar", filter(Intent.ACTION_INSERT, "content"))
        // "it" refers to the program found just before, and the event is titled with its sender.
        assertEquals("Church (from Sam)", say("add it to my calendar").followUp!!.getStringExtra(CalendarContract.Events.TITLE))
        // A dotted clock time is the time, not the date.
        for (text in listOf("Wedding on 5 june at 7.30 pm", "Wedding on 5 june at 19.30")) {
            // The given day is the base for reading the date. Both "7.30 pm" and "19.30" must read
            // as 19:30 on the given day, not as a day and month.
            val start = ProgramDetector.find(text, "Joy", "WhatsApp", LocalDate.of(2026, 1, 10))?.start
            assertEquals(text, LocalDateTime.of(2026, 6, 5, 19, 30), start)
        }
    }

    @Test fun baddeFriends() {
        signIn()
        backend.account("sam@example.com")
        backend.befriend("ann@example.com", "sam@example.com")
        say("tell sam that dinner's at 7")
        // The message is stored with its first letter capitalised.
        assertEquals("Dinner's at 7", backend.state("sam@example.com").getJSONArray("messages").getJSONObject(0).getString("body"))
        backend.message("sam@example.com", "ann@example.com", "On my way")
        check("read my badde messages" to "You have 1 new message. Sam says: On my way.")
        // A second read must report that nothing is new; either wording is accepted.
        assertTrue(say("read my badde messages").speak.contains(Regex("No new|empty")))
        for (on in listOf(true, false)) {
            check("turn ${if (on) "on" else "off"} narrate mode with sam" to "Narrate mode is ${if (on) "on" else "off"} with Sam.")
            // Narrate for the signed-in side is stored as narrate.me on the first connection, and
            // each turn must flip it.
            assertEquals(on, backend.state("ann@example.com").getJSONArray("connections").getJSONObject(0)
                .getJSONObject("narrate").getBoolean("me"))
        }
    }

    @Test fun updates() {
        signIn()
        say("let me know finance news every morning")
        say("alert me about breaking news on inflation")
        // The list keeps the order in which the updates were created. Stopping by topic removes
        // the finance update, and the general stop then deletes the only one left.
        check(
            "what updates do I have" to "Here's what I'm running for you: Finance news every day at 07:00; Breaking news on inflation.",
            "stop the finance updates" to "Done. I've stopped: Finance news every day at 07:00.",
            "stop my updates" to "Deleted: Breaking news on inflation.",
            "news about uganda" to "Here's the latest on uganda. Uganda: the latest from today, from Uganda Desk.",
        )
    }

    @Test fun reminders() {
        signIn()
        say("remind me in 2 hours to call mum")
        check("what's my next reminder" to "Your next one is Call mum, ")
        // Gives the date for a reminder at hour t: today if that hour is still ahead, otherwise
        // tomorrow. For example, at 18:00 a 5 pm reminder falls on the next day.
        val day = { t: Int -> LocalDate.now().let { if (LocalTime.now() < LocalTime.of(t, 0)) it else it.plusDays(1) } }
        listOf("remind me to pay rent at 5 pm", "remind me tomorrow at 9 to water the plants",
            "remind me every monday and friday at 6 pm to swim", "remind me every day at 8 am to take my pills").forEach(::say)
        // Maps each stored reminder's title to its recurrence label, date and time; recurring
        // reminders have a null date.
        val local = { ReminderRepository(context).all().associate { it.title to "${it.recurrenceLabel()} ${it.date} ${it.time}" } }
        assertEquals(mapOf(
            "Pay rent" to "Once ${day(17)} 17:00",
            "Water the plants" to "Once ${LocalDate.now().plusDays(1)} 09:00",
            "Swim" to "Every Monday and Friday null 18:00",
            "Take my pills" to "Every day null 08:00",
        ), local() - "Call mum")
        check("cancel the reminder to pay rent" to "Deleted your reminder: Pay rent.",
            "cancel my reminder" to "Deleted your reminder: Take my pills.")
        assertEquals(setOf("Call mum", "Water the plants", "Swim"), local().keys)
    }

    @Test fun devices() {
        val token = signIn()
        check(
            "lock my pc" to "You haven't added a PC yet.",
            "start my car" to "I can't control cars yet.",
        )
        runBlocking {
            // Adds a PC and a router that the next replies name: the PC to open a game on, and the
            // router to count users on.
            ApiClient().post("/devices", token, JSONObject("""{"kind":"pc","name":"Den"}"""))
            ApiClient().post("/devices", token, JSONObject("""{"kind":"router","name":"Gate","router":{"host":"127.0.0.1","method":"ssh"}}"""))
        }
        check(
            "open need for speed on my pc" to "Opening need for speed on Den.",
            "how many users are on my router" to "2 devices online: this phone, Den.",
        )
        val reboot = say("reboot my router").followUp!!
        // A reboot is not run directly; the follow-up opens ConfirmActivity with the action extra
        // set to reboot.
        assertEquals(ConfirmActivity::class.java.name to "reboot", reboot.component!!.className to reboot.getStringExtra("action"))
    }

    @Test fun calendarAndCalls() {
        shadowOf(app).grantPermissions(READ_CALL_LOG, READ_CALENDAR)
        val now = System.currentTimeMillis()
        // One hour in milliseconds. The missed call from 30 hours ago falls outside the last day,
        // so only one missed call is counted.
        val h = 3_600_000L
        val midnight = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Call rows are name, number, date and type; Rows keeps a row whose type equals the first
        // argument and whose date is after the second.
        Rows.data["call_log"] = listOf(arrayOf("Sam", "0700", now - h, Calls.MISSED_TYPE),
            arrayOf("Ann", "0701", now - h, Calls.INCOMING_TYPE), arrayOf("Old", "0702", now - 30 * h, Calls.MISSED_TYPE))
        // Calendar rows are title, begin, end and an all-day flag. Rows keeps an instance that
        // begins before path segment 3 and ends after segment 2, so the meeting has gone by, the
        // appointment is next, and the holiday is all day.
        Rows.data["com.android.calendar"] = listOf(arrayOf("Standup", now - 2 * h, now - h, 0),
            arrayOf("Dentist", now + h, now + 2 * h, 0), arrayOf("Holiday", midnight, midnight + 24 * h, 1))
        check(
            "any missed calls" to "You missed 1 call: Sam at ",
            "what's next" to "Next up is Dentist at ",
            "what events did i miss" to "These went by in the last day: Standup at ",
            "what did i miss" to "Here's the catch-up: 1 missed call, the latest from Sam and 1 calendar event went by.",
        )
        assertTrue(say("what's on my calendar").speak.contains("Holiday, all day"))
        // With both grants taken away, the catch-up asks for access and names the call log
        // ability.
        shadowOf(app).denyPermissions(READ_CALL_LOG, READ_CALENDAR)
        val none = say("what did i miss")
        assertEquals("Give me access to your calls, messages and calendar, and I'll catch you up." to Ability.CallLog,
            none.speak to none.abilityNeeded)
    }

    @Test fun privacyAndRename() {
        // On a device that is locked and secure, reading messages must wait for an unlock.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).apply { setKeyguardLocked(true); setIsDeviceSecure(true) }
        assertTrue(say("read my messages").needsUnlock)
        signIn()
        WakeSettings.setEnabled(context, true)
        // The wake word is on and a model file exists, so a rename must add the new phrase and
        // resume the wake-word service with the action checked below.
        File(WakeModel.dir(context), "am/final.mdl").apply { parentFile!!.mkdirs(); createNewFile() }
        say("call yourself jarvis")
        assertTrue("hey jarvis" in WakePhrases.forName(context))
        assertEquals("com.melrelio.app.action.WAKE_RESUME", shadowOf(app).nextStartedService.action)
    }

    @Test fun typedRequestComesBackAsTheReplyTurn() {
        // send runs inside runBlocking, so both turns are in place when it returns: the user's
        // turn, marked true, comes first.
        val voice = runBlocking { BaddeVoice(context, this).also { it.send("what's the date") } }
        assertEquals(listOf(Turn(true, "what's the date"), Turn(false, today)), voice.turns.toList())
        voice.destroy()
    }

    /** A listen that ends in the recognizer's error releases the conversation, so the inbox may speak. */
    @Test fun voiceErrorReleasesTheConversation() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val pm = shadowOf(context.packageManager)
        // Registers a recognition service so that BaddeVoice can create a SpeechRecognizer.
        val engine = ComponentName("com.google.android.googlequicksearchbox", "Recognizer").also { pm.addServiceIfNotPresent(it) }
        pm.addIntentFilterForService(engine, IntentFilter("android.speech.RecognitionService"))
        val voice = runBlocking { BaddeVoice(context, this) }
        voice.startListening()
        assertTrue(BaddeVoice.busy)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        assertEquals(false, BaddeVoice.busy)
        voice.destroy()
        // So does a request that fails after the listen.
        TokenStore(context).save("expired")
        // The heard request is a rename, and its server call fails because of the expired token
        // saved above.
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call yourself jarvis")) }
        val failed = runBlocking {
            BaddeVoice(context, this).apply { startListening(); shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard) }
        }
        assertEquals(false, BaddeVoice.busy)
        failed.destroy()
    }
}

/** Contacts, call log and calendar instances as Skills queries them: [data] rows by authority. */
class Rows : ContentProvider() {
    override fun onCreate() = true
    /**
     * The cursor takes the projection's columns, and each kept row is cut to that many values.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
        val seg = uri.pathSegments
        // Rows for an authority with no data give an empty cursor; otherwise the filter chosen
        // below decides which rows are kept.
        data[uri.authority].orEmpty().filter {
            when (uri.authority) {
                "com.android.contacts" -> (it[0] as String).contains(seg.last(), ignoreCase = true)
                "call_log" -> it[3] == a!![0].toInt() && (it[2] as Long) > a[1].toLong()
                else -> (it[1] as Long) < seg[3].toLong() && (it[2] as Long) > seg[2].toLong()
            }
        }.forEach { addRow(it.take(p!!.size)) }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    /**
     * Rows are keyed by authority and hold their values in the order of the projection's columns.
     */
    companion object { val data = mutableMapOf<String?, List<Array<Any>>>() }
}
