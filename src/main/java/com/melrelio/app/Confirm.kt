/*
 * Suspends the caller until the user passes the device lock, and returns true on success and false
 * on cancel, error or refusal. On Android P and later it drives a BiometricPrompt whose callbacks
 * resume the coroutine on the activity's main executor. Below P it starts the keyguard
 * confirm-credential screen through a one-off activity-result launcher. Every resume is guarded by
 * cont.isActive, so a late callback after cancellation or an earlier resume is dropped. When no
 * prompt can be shown, the answer falls back to whether the device has a secure lock at all: an
 * unsecured device passes and a secured one fails.
 */
package com.melrelio.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Confirms the user's identity with the device's screen lock (fingerprint / face / PIN). */
object Confirm {

    /**
     * Deprecation is suppressed for setDeviceCredentialAllowed and
     * createConfirmDeviceCredentialIntent, which the older API levels below still need.
     */
    @Suppress("DEPRECATION")
    suspend fun identity(activity: Activity, title: String, subtitle: String): Boolean =
        suspendCancellableCoroutine { cont ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val b = BiometricPrompt.Builder(activity)
                    .setTitle(title).setSubtitle(subtitle)
                // R and later accept a strong biometric or the PIN/pattern/password, and Q only
                // has the older boolean switch. P allows biometrics alone, so its builder needs a
                // negative button, and a tap on it answers false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    b.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    b.setDeviceCredentialAllowed(true)
                } else {
                    b.setNegativeButton("Cancel", activity.mainExecutor) { _, _ ->
                        if (cont.isActive) cont.resume(false)
                    }
                }
                val cancel = CancellationSignal()
                // Cancelling the coroutine, for example when the caller's scope ends, dismisses
                // the system prompt through this signal.
                cont.invokeOnCancellation { cancel.cancel() }
                try {
                    b.build().authenticate(
                        cancel, activity.mainExecutor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                                if (cont.isActive) cont.resume(true)
                            }
                            // Any error, including the user dismissing the prompt, ends in false.
                            // A single failed attempt does not resume, because
                            // onAuthenticationFailed is not overridden.
                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                                if (cont.isActive) cont.resume(false)
                            }
                        },
                    )
                } catch (e: Throwable) {
                    // The prompt could not be shown — allow only if the device has no lock set at all.
                    if (cont.isActive) {
                        val km = activity.getSystemService(KeyguardManager::class.java)
                        cont.resume(!km.isDeviceSecure)
                    }
                }
            } else {
                val km = activity.getSystemService(KeyguardManager::class.java)
                val intent = km.createConfirmDeviceCredentialIntent(title, subtitle)
                val host = activity as? ComponentActivity
                // The intent is null when no secure lock is set. In that case, or when the
                // activity cannot host a launcher, the answer rests on isDeviceSecure alone.
                if (intent == null || host == null) {
                    cont.resume(!km.isDeviceSecure)
                } else {
                    // Register a host-activity launcher just for this one confirmation.
                    var launcher: ActivityResultLauncher<Intent>? = null
                    // The key includes System.nanoTime() so repeated confirmations register
                    // distinct entries. The callback unregisters the launcher before resuming, and
                    // only RESULT_OK counts as success.
                    launcher = host.activityResultRegistry.register(
                        "badde-confirm-${System.nanoTime()}",
                        ActivityResultContracts.StartActivityForResult(),
                    ) { result ->
                        launcher?.unregister()
                        if (cont.isActive) cont.resume(result.resultCode == Activity.RESULT_OK)
                    }
                    launcher.launch(intent)
                }
            }
        }
}
