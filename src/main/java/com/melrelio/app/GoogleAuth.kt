/*
 * Drives Google sign-in in three steps that callers run in order. config reads /auth/config into
 * an AuthConfig. idToken asks the Credential Manager for a Google id token against that config's
 * server client id. signIn posts the token to /auth/google and returns the server's session token
 * with the account email. Credential Manager failures become ApiException with code 0 and a
 * readable message, except a backed-out sheet, which becomes Cancelled so callers can tell it
 * apart; nothing is kept between calls.
 */
package com.melrelio.app

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.ZoneId
import org.json.JSONObject

/**
 * Sign-in with Google: reads the server's auth config, gets a Google id token from the
 * Credential Manager and exchanges it at POST /auth/google, optionally accepting the
 * current legal version in the same call.
 */
object GoogleAuth {

    /**
     * Missing or blank fields become null rather than empty strings, so callers only test
     * googleClientId and legalVersion for null, while passwordLogin defaults to false when absent;
     * for example {"google":{"clientId":""}} yields googleClientId = null.
     */
    suspend fun config(api: ApiClient = ApiClient()): AuthConfig {
        val json = api.get("/auth/config", null)
        val client = json.optJSONObject("google")?.optString("clientId").orEmpty()
        val legal = json.optJSONObject("legal")?.optString("version").orEmpty()
        return AuthConfig(
            googleClientId = client.ifBlank { null },
            passwordLogin = json.optBoolean("passwordLogin", false),
            legalVersion = legal.ifBlank { null },
        )
    }

    /** The Google id_token. Cancelling the sheet throws [Cancelled]. */
    suspend fun idToken(activity: Activity, serverClientId: String): String {
        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // Catch order matters: both specific exceptions are subclasses of GetCredentialException,
        // so they must come before it or the generic failure message would swallow them.
        val result = try {
            CredentialManager.create(activity).getCredential(activity, request)
        } catch (_: GetCredentialCancellationException) {
            throw Cancelled()
        } catch (_: NoCredentialException) {
            throw ApiException(0,
                "No Google account found on this phone. Add one in Settings, then try again.")
        } catch (e: GetCredentialException) {
            throw ApiException(0, "Google sign-in failed: ${e.message ?: e.type}")
        }
        val credential = result.credential
        // Only a custom credential of the Google id-token type is accepted; any other credential
        // falls through to the error below.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return GoogleIdTokenCredential.createFrom(credential.data).idToken
        }
        throw ApiException(0, "Google returned an unexpected credential.")
    }

    /** One attempt. Returns the server's token and the account's email. */
    suspend fun signIn(
        activity: Activity,
        config: AuthConfig,
        acceptedLegal: Boolean,
        api: ApiClient = ApiClient(),
    ): Pair<String, String> {
        // Fails before any Google sheet is shown when the server gave no client id.
        val serverClientId = config.googleClientId
            ?: throw ApiException(0, "Google sign-in isn't switched on yet.")
        val token = idToken(activity, serverClientId)
        val body = JSONObject()
            .put("idToken", token)
            .put("timezone", ZoneId.systemDefault().id)
            .put("client", "android")
        // The legal version goes out only when the user ticked consent and the server advertised
        // one; otherwise the field is left out of the body.
        if (acceptedLegal && config.legalVersion != null) {
            body.put("acceptLegal", config.legalVersion)
        }
        val json = api.post("/auth/google", bearer = null, body = body)
        // Unlike the opt calls in config, getString and getJSONObject throw JSONException when the
        // reply lacks token or user.email.
        return json.getString("token") to json.getJSONObject("user").getString("email")
    }

    /** Thrown when the user backs out of the Google sheet. */
    class Cancelled : Exception("Sign-in cancelled")
}
