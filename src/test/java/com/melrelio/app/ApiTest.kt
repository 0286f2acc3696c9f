package com.melrelio.app

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.READ_CONTACTS
import android.app.Application
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** ApiClient's error mapping against the backend stand-in, and Ability's grant check. */
class ApiTest : AppTest() {
    private fun failure(call: suspend ApiClient.() -> Unit): Triple<Int, String?, Boolean> = runBlocking {
        val e = runCatching { ApiClient().call() }.exceptionOrNull() as ApiException
        Triple(e.code, e.message, e.isUnauthorized)
    }

    @Test fun errorsCarryTheServersMessageAndFlag401() {
        val login = JSONObject().put("email", "nobody@example.com").put("password", "password1")
        assertEquals(Triple(401, "Wrong email or password.", true), failure { post("/auth/login", body = login) })
        assertEquals(Triple(401, "Please sign in again.", true), failure { get("/me", "stale") })
        assertEquals(Triple(409, "Version 1 is not the current one (2025-01).", false),
            failure { post("/legal/accept", signIn(), JSONObject().put("version", "1")) })
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("melrelio.api_base_url", "http://127.0.0.1:$closed")
        assertEquals(Triple(0, "Couldn't reach MelreLio. Check your connection.", false), failure { get("/legal") })
        System.setProperty("melrelio.api_base_url", backend.url)
    }

    @Test fun abilityFollowsItsPermission() {
        shadowOf(context as Application).grantPermissions(READ_CALENDAR)
        shadowOf(context as Application).denyPermissions(READ_CONTACTS)
        assertTrue(Ability.Calendar.granted(context))
        assertFalse(Ability.Contacts.granted(context))
    }
}
