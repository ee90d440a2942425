/*
 * Signs users in with Google or a passkey, and registers new passkeys, by pairing the Android
 * Credential Manager with GcApi. Passkey flows run server begin, then the system credential
 * prompt, then server complete, passing the begin call's state back unchanged. Each method returns
 * a Result, so thrown errors surface as failures rather than exceptions.
 */
package com.drarolix.android.auth

import android.content.Context
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.drarolix.core.net.GcApi
import com.drarolix.ui.auth.AuthBridge
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// Web Client ID для входу через Google.
private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

class AndroidAuthBridge(
    private val activityContext: Context,
    private val api: GcApi
) : AuthBridge {

    /**
     * Both flags are fixed at true, without any device or configuration check.
     */
    override val googleAvailable: Boolean = true
    override val passkeyAvailable: Boolean = true

    private val credentialManager = CredentialManager.create(activityContext)

    override suspend fun signInWithGoogle(): Result<Unit> = runCatching {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(GOOGLE_WEB_CLIENT_ID)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val result = credentialManager.getCredential(
            context = activityContext,
            request = request
        )

        val credential = result.credential
        // check throws IllegalStateException, which runCatching turns into a failed Result.
        check(credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "Неочікуваний тип облікових даних Google"
        }

        // The raw ID token goes to the server, which signs the user in with it.
        val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
        api.loginWithGoogle(googleCred.idToken)
    }

    override suspend fun signInWithPasskey(): Result<Unit> = runCatching {
        // The state value must be kept and sent back with the authenticator's response.
        val (optionsJson, state) = api.webauthnLoginBegin(null)
        val getOption = GetPublicKeyCredentialOption(requestJson = optionsJson)
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(getOption)
            .build()

        val result = credentialManager.getCredential(
            context = activityContext,
            request = request
        )
        // A non-passkey credential ends the flow with a failed Result.
        val cred = result.credential as? PublicKeyCredential
            ?: error("Passkey недоступний")
        api.webauthnLoginComplete(cred.authenticationResponseJson, state)
    }

    override suspend fun registerPasskey(): Result<Unit> = runCatching {
        val (optionsJson, state) = api.webauthnRegisterBegin()
        val createRequest = CreatePublicKeyCredentialRequest(optionsJson)
        // If the response is another type, the cast throws, which also ends in a failed Result.
        val response = credentialManager.createCredential(
            context = activityContext,
            request = createRequest
        ) as CreatePublicKeyCredentialResponse
        api.webauthnRegisterComplete(
            authResponseJson = response.registrationResponseJson,
            state = state,
            nickname = null
        )
    }
}
