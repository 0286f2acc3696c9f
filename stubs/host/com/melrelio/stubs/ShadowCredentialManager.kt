// Stand-in for the host's credential service (Google's credential provider, absent from Robolectric's
// host): a Robolectric shadow of android.credentials.CredentialManager, which androidx.credentials
// calls on API 34+. getCredential answers a Google id-token request with a credential for [account]
// whose id token is "stub-google:<account>" (the form the backend stand-in accepts); a null account
// means the user backs out of the sheet. Installed with shadows=com.melrelio.stubs.ShadowCredentialManager
// in robolectric.properties, or @Config(shadows = [ShadowCredentialManager::class]).
package com.melrelio.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val google = request.credentialOptions.any { it.type == GOOGLE_ID_TOKEN }
        executor.execute {
            when {
                !google -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential for this request"))
                email == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user backed out"))
                else -> callback.onResult(GetCredentialResponse(Credential(GOOGLE_ID_TOKEN, Bundle().apply {
                    putString("$KEY.BUNDLE_KEY_ID", email)
                    putString("$KEY.BUNDLE_KEY_ID_TOKEN", "stub-google:$email")
                    putString("$KEY.BUNDLE_KEY_DISPLAY_NAME", email.substringBefore('@'))
                })))
            }
        }
    }

    companion object {
        private const val KEY = "com.google.android.libraries.identity.googleid"
        private const val GOOGLE_ID_TOKEN = "$KEY.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        /** The Google account the user picks on the sheet; null means the user cancels. */
        @JvmStatic var account: String? = null
    }
}
