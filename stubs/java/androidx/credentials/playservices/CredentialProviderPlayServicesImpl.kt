/*
 * Stand-in, not the real thing: Google's sign-in service behind Credential Manager (the provider that
 * androidx.credentials:credentials-play-services-auth and Google Play services bring) can't be had
 * here. It takes that provider's class name, and stubs/AndroidManifest.xml names it the way the real
 * library's manifest does, so Credential Manager finds it as it would find the real one. It signs in a
 * stand-in account: the ID token is an unsigned JWT made from the request, with the asked-for client id
 * as its audience.
 */
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("no Google ID option in the request"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(ACCOUNT)
                    .setDisplayName("Stand-in Staff")
                    .setIdToken(idToken(option))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    /** header.payload. of an unsigned JWT for [ACCOUNT], issued to the option's client id. */
    private fun idToken(option: GetGoogleIdOption): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("azp", option.serverClientId)
            .put("sub", ACCOUNT.hashCode().toUInt().toString())
            .put("email", ACCOUNT)
            .put("email_verified", true)
            .put("iat", now)
            .put("exp", now + 3600)
        option.nonce?.let { payload.put("nonce", it) }
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + "."
    }

    private fun part(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("sign-in only")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private companion object {
        const val ACCOUNT = "staff@jodmenu-standin.test"
    }
}
