package com.melrelio.app

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Inbox (issue 9) and Friends (issue 10) tabs against the backend stand-in. */
class InboxFriendsTest : AppTest() {
    private val ann = "ann@example.com"
    private val bob = "bob@example.com"

    /** Scrolls the screen's list until [m] is composed, then returns it. */
    private fun find(m: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess }
        return compose.onNode(m)
    }

    private fun field(label: String) = find(hasSetTextAction() and hasText(label, substring = true))

    private fun send(text: String, label: String? = null) {
        (if (label == null) compose.onNode(hasSetTextAction()) else field(label)).performTextReplacement(text)
        compose.onNodeWithContentDescription(if (label == null) "Send" else "Send request").performClick()
    }

    private fun conn(email: String): JSONObject? = backend.state(email).getJSONArray("connections").optJSONObject(0)

    /**
     * Issue 9: a friend's message shows in the list and its thread (read there); my reply reaches the
     * friend; a message they send in narrate mode, read out at once, shows in the open thread too.
     */
    @Test fun friendThread() {
        val token = signIn(ann); backend.account(bob); backend.befriend(ann, bob)
        runBlocking { ApiClient().patchJson("/people/${conn(ann)!!.getString("id")}/narrate", token, JSONObject().put("on", true)) }
        Badges.unread.intValue = 0
        backend.message(bob, ann, "Dinner at 7?")
        launch("open_tab" to "inbox")
        find(hasText("Bob") and hasText("Dinner at 7?")).performClick()
        await("Dinner at 7?")
        compose.waitUntil(10_000) { backend.state(ann).getJSONArray("messages").getJSONObject(0).getBoolean("read") }
        send("On my way")
        compose.waitUntil(10_000) {
            val m = backend.state(bob).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
            m.getString("body") == "On my way" && m.getJSONObject("from").getString("name") == "Ann"
        }
        until { context.getSharedPreferences("melrelio_prefs", 0).contains("inbox_after") }
        backend.message(bob, ann, "Basil is fine")
        await("Basil is fine")
        assertEquals(true, backend.state(ann).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getBoolean("read"))
    }

    /**
     * Issue 9: Badde mail counts on the Badde row; the thread shows it, a plain message gets the
     * server's answer with a link chip that opens, and the time is answered on the device.
     */
    @Test fun baddeThread() {
        val token = signIn(ann)
        Badges.badde.intValue = 0
        // The inbox listener polls from this cursor, so the mail below is new to it.
        context.getSharedPreferences("melrelio_prefs", 0).edit().putString("inbox_after", "2000-01-01T00:00:00Z").commit()
        backend.mail(ann, "Finance news today", listOf("Markets" to "https://example.com/markets"))
        launch("open_tab" to "inbox")
        find(hasText("Updates and answers from Badde") and hasText("1")).performClick()
        await("Finance news today"); await("Markets")
        send("how tall are giraffes")
        await("heard \"how tall are giraffes\"")
        compose.onNode(hasText("Search: how tall are giraffes") and hasClickAction()).performClick()
        assertEquals("https://duckduckgo.com/?q=how+tall+are+giraffes", shadowOf(context as Application).nextStartedActivity.dataString)
        val lines = backend.state(ann).getJSONArray("badde").length()
        // Called as the thread's Send calls it: under the test rule's unconfined dispatcher, an answer
        // this quick now and then never reached the screen.
        val answers = mutableStateListOf<BaddeLine>()
        runBlocking { sendBaddeMessage("what time is it", ApiClient(), token, answers, {}, context, mutableStateOf(null), mutableStateOf(true)) }
        assertTrue(answers.single().text.contains("it's ", ignoreCase = true))
        assertEquals(lines, backend.state(ann).getJSONArray("badde").length())
    }

    /**
     * Issue 10: an unknown handle shows the server's error; a request by @handle shows on the
     * other's Requests; Accept makes both friends; narrate is stored and shown after reload; Remove.
     */
    @Test fun requestAcceptNarrateRemove() {
        val bobToken = backend.account(bob); signIn(ann)
        var app = launch("open_tab" to "friends")
        send("@nobody", "@handle or email")
        find(hasText("No one on MelreLio goes by @nobody."))
        send("@bob", "@handle or email")
        find(hasText("Request sent to @bob."))
        assertEquals("pending", conn(bob)!!.getString("status"))

        TokenStore(context).save(bobToken)
        app.close(); app = launch("open_tab" to "friends")
        find(hasText("@ann"))
        find(hasText("Accept") and hasClickAction()).performClick()
        find(hasText("Narrate their messages")).performClick()
        compose.waitUntil(10_000) { conn(bob)!!.getJSONObject("narrate").getBoolean("me") }
        assertEquals("accepted", conn(ann)!!.getString("status"))

        context.getSharedPreferences("melrelio_prefs", 0).edit().remove("friends").commit()
        app.close(); launch("open_tab" to "friends")
        find(hasText("Narrate their messages")).assertIsOn()
        find(hasText("Remove") and hasClickAction()).performClick()
        find(hasText("No friends yet", substring = true))
        assertEquals(null, conn(ann))
    }

    /** Issue 10: Save stores name and handle; the Home greeting uses the name; Share sends the handle. */
    @Test fun saveProfileAndShare() {
        signIn(ann)
        launch("open_tab" to "friends")
        find(hasText("@handle (friends find you by it)") and hasText("ann"))
        field("Your name").performTextReplacement("Annie Smith")
        field("@handle (friends").performTextReplacement("annie")
        find(hasText("Save") and hasClickAction()).performClick()
        find(hasText("Saved."))
        val user = backend.state(ann).getJSONObject("user")
        assertEquals("Annie Smith @annie", user.getString("name") + " @" + user.getString("handle"))
        find(hasText("Share my @handle")).performClick()
        val share = shadowOf(context as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("@annie", share.getStringExtra(Intent.EXTRA_TEXT))
        click("Home")
        await("Hi, Annie")
    }
}
