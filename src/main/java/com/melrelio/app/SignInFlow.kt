/*
 * Runs Google sign-in while busyState is set, hands the token and email to onSignedIn, and puts
 * API error messages in errorState.
 */
package com.melrelio.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runSignIn(
    context: Context,
    config: AuthConfig,
    api: ApiClient,
    onSignedIn: (token: String, email: String) -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    agreedState: MutableState<Boolean>,
) {
    busyState.value = true; errorState.value = null
    try {
        // The context must be an Activity, or the cast throws.
        val (token, email) = GoogleAuth.signIn(context as Activity, config, agreedState.value, api)
        onSignedIn(token, email)
    } catch (e: GoogleAuth.Cancelled) {
        // ignore — user canceled
    } catch (e: ApiException) {
        errorState.value = e.message
    } finally {
        // Busy is cleared on success, on cancel and on any exception, even ones not caught here.
        busyState.value = false
    }
}
