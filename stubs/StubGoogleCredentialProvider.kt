// Stand-in for Google's sign-in provider on the host (Robolectric has no Play services): a
// Credential Manager provider that answers a Google ID option with a Google ID token credential for
// a stand-in account. Its token is unsigned: header.claims.(empty) with the option's nonce, which
// only the stub server's stand-in check accepts. DialHost registers it the way the Play services
// library does, as a service whose meta-data names the provider class.
package `in`.drarivo.dial.stubs

import android.content.Context
import android.os.CancellationSignal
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
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class StubGoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this phone.")) }
            return
        }
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", option.serverClientId)
            .put("email", ACCOUNT_EMAIL).put("name", ACCOUNT_NAME).put("nonce", option.nonce.orEmpty())
        val token = listOf(JSONObject().put("alg", "none"), claims)
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
        val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT_EMAIL).setIdToken(token).setDisplayName(ACCOUNT_NAME).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        const val ACCOUNT_EMAIL = "meera.iyer@drarivo.in"
        const val ACCOUNT_NAME = "Meera Iyer"
    }
}
