/*
 * Asks Credential Manager for a Google ID token on the page's behalf and reports back through one
 * callback. Each request carries a single Google ID option for the given client id, and any Google
 * account on the device may be offered. The answer arrives on the activity's main executor.
 * onResult then gets either the token or a Thai message, never both.
 */
package com.dratanix.jodmenupos

import android.app.Activity
import android.os.CancellationSignal
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Google sign-in through Android's Credential Manager: a Google ID token for the page's OAuth
 * client id.
 */
object GoogleSignIn {

    private const val TAG = "JodMenuGoogle"

    /** [onResult] gets the ID token and null, or null and a Thai error; on the main thread. */
    fun start(activity: Activity, clientId: String, onResult: (credential: String?, error: String?) -> Unit) {
        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // accounts that signed in here before.
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetGoogleIdOption.Builder()
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(false)
                .build())
            .build()
        // Passing activity.mainExecutor makes both callbacks run on the main thread, which is what
        // the promise made on start rests on.
        CredentialManager.create(activity).getCredentialAsync(activity, request, CancellationSignal(),
            activity.mainExecutor,
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    // Any credential other than a Google ID token custom credential is reported as
                    // the generic failure.
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        onResult(GoogleIdTokenCredential.createFrom(credential.data).idToken, null)
                    } else {
                        onResult(null, "เข้าสู่ระบบด้วย Google ไม่สำเร็จ ลองอีกครั้ง")
                    }
                }

                override fun onError(e: GetCredentialException) {
                    Log.w(TAG, "sign-in failed", e)
                    // Cancellation and a missing account each get their own message. Every other
                    // exception gets the same generic message that onResult uses.
                    onResult(null, when (e) {
                        is GetCredentialCancellationException -> "ยกเลิกการเข้าสู่ระบบด้วย Google"
                        is NoCredentialException -> "ไม่พบบัญชี Google ในเครื่อง เพิ่มบัญชีก่อนแล้วลองอีกครั้ง"
                        else -> "เข้าสู่ระบบด้วย Google ไม่สำเร็จ ลองอีกครั้ง"
                    })
                }
            })
    }
}
