/*
 * Stand-in for the platform's credential providers, which Robolectric lacks: a Robolectric shadow of
 * the framework service android.credentials.CredentialManager, which androidx.credentials'
 * CredentialManager reaches on API 34+. Enable it with @Config(shadows = [CredentialManagerStandIn::class]).
 * - Google sign-in: answers a GetGoogleIdOption with a Google ID token credential for the first
 *   "com.google" account on the device (AccountManager): an unsigned JWT (alg "none") whose claims
 *   carry the account's email, a sub derived from it, and the request's client id and nonce.
 * - Passkeys: a platform authenticator kept in memory per application. A create request gets a new
 *   EC P-256 key pair and a WebAuthn registration response ("none" attestation) for the request's
 *   rp, user and challenge; a get request is signed by the newest passkey of the request's rpId
 *   (among allowCredentials when it names any). The user is taken as present and verified.
 * Not a secure authenticator; the origin stands for the app's package, as Robolectric's is unsigned.
 */
package com.drarolix.stubs.credentials

import android.accounts.AccountManager
import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The bundle key under which androidx.credentials passes a passkey request's JSON (internal there). */
private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"

@Implements(value = CredentialManager::class, minSdk = 34)
class CredentialManagerStandIn {
    private class Passkey(val rpId: String, val id: ByteArray, val userHandle: String?, val keys: KeyPair, var counter: Int = 0)

    /**
     * Cancel is ignored and no selector is shown: the first option in credentialOptions that
     * yields a credential answers, where the platform lets the user choose and stops on
     * cancellation.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val answer = request.credentialOptions.firstNotNullOfOrNull { o ->
            when (o.type) {
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL -> google(context, GetGoogleIdOption.createFrom(o.credentialRetrievalData))
                PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL ->
                    assertion(context, o.credentialRetrievalData.getString(REQUEST_JSON)!!)
                else -> null
            }
        }
        executor.execute {
            if (answer != null) callback.onResult(GetCredentialResponse(answer))
            else callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential for this request"))
        }
    }

    @Implementation
    fun createCredential(
        context: Context, request: CreateCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val json = request.credentialData.getString(REQUEST_JSON)
        val result = json?.let { runCatching { create(context, it) } }
        executor.execute {
            when {
                // Password and other non-passkey requests carry no request JSON and are refused
                // here, where the platform can hand them to a password provider.
                result == null -> callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "only passkeys are created here"))
                result.isSuccess -> callback.onResult(CreateCredentialResponse(CreatePublicKeyCredentialResponse(result.getOrThrow()).data))
                else -> callback.onError(CreateCredentialException(INVALID_STATE, result.exceptionOrNull()?.message))
            }
        }
    }

    /** A Google ID token for the device's Google account; null when there is none. */
    private fun google(context: Context, option: GetGoogleIdOption): Credential? {
        // The option's filterByAuthorizedAccounts is ignored, so the first Google account answers
        // even when the request asks only for accounts the app was already authorised for.
        val email = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name ?: return null
        val now = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com"); put("aud", option.serverClientId)
            // sub is the first 10 bytes of SHA-256 of the email read as a positive decimal number,
            // so the same email always gets the same sub, while Google issues its own account ids.
            put("sub", BigInteger(1, sha256(email.toByteArray()).copyOf(10)).toString()); put("email", email)
            put("email_verified", true); option.nonce?.let { put("nonce", it) }; put("iat", now); put("exp", now + 3600)
        }
        val token = b64("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray()) + "."
        val cred = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
        return Credential(cred.type, cred.data)
    }

    /** A new passkey for the request's rp and user, and its registration response JSON. */
    private fun create(context: Context, json: String): String {
        val o = Json.parseToJsonElement(json).jsonObject
        val rpId = o["rp"]!!.jsonObject.s("id")
        val keys = passkeys(context)
        val excluded = o["excludeCredentials"]?.jsonArray.orEmpty().map { it.jsonObject.s("id") }
        if (keys.any { it.rpId == rpId && b64(it.id) in excluded }) error("a passkey of this user is already on the device")
        val key = Passkey(rpId, ByteArray(16).also(SecureRandom()::nextBytes), o["user"]?.jsonObject?.s("id"),
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair())
        keys += key
        val pub = key.keys.public as ECPublicKey
        // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}.
        val cose = byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21) + cborBytes(coord(pub.w.affineX)) +
            byteArrayOf(0x22) + cborBytes(coord(pub.w.affineY))
        val authData = authData(rpId, 0x5D, 0) + ByteArray(16) + ByteBuffer.allocate(2).putShort(key.id.size.toShort()).array() + key.id + cose
        val attestation = byteArrayOf(0xA3.toByte()) + cborText("fmt") + cborText("none") + cborText("attStmt") + byteArrayOf(0xA0.toByte()) +
            cborText("authData") + cborBytes(authData)
        return credentialJson(key, buildJsonObject {
            put("clientDataJSON", b64(clientData(context, "webauthn.create", o.s("challenge"))))
            put("attestationObject", b64(attestation)); put("authenticatorData", b64(authData))
            put("publicKey", b64(pub.encoded)); put("publicKeyAlgorithm", -7)
            putJsonArray("transports") { add("internal") }
        })
    }

    /** The newest passkey of the request's rpId signs its challenge; null when the device has none. */
    private fun assertion(context: Context, json: String): Credential? {
        val o = Json.parseToJsonElement(json).jsonObject
        val rpId = o.s("rpId")
        val allowed = o["allowCredentials"]?.jsonArray.orEmpty().map { it.jsonObject.s("id") }
        val key = passkeys(context).lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64(it.id) in allowed) } ?: return null
        val clientData = clientData(context, "webauthn.get", o.s("challenge"))
        val authData = authData(rpId, 0x1D, ++key.counter)
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(key.keys.private); update(authData + sha256(clientData)); sign() }
        val response = credentialJson(key, buildJsonObject {
            put("clientDataJSON", b64(clientData)); put("authenticatorData", b64(authData)); put("signature", b64(sig))
            key.userHandle?.let { put("userHandle", it) }
        })
        val cred = PublicKeyCredential(response)
        return Credential(cred.type, cred.data)
    }

    private fun credentialJson(key: Passkey, response: JsonObject) = buildJsonObject {
        put("id", b64(key.id)); put("rawId", b64(key.id)); put("type", "public-key"); put("authenticatorAttachment", "platform")
        put("response", response); put("clientExtensionResults", JsonObject(emptyMap()))
    }.toString()

    /** What the client hands the authenticator: the ceremony type, the challenge as given, and the app's origin. */
    private fun clientData(context: Context, type: String, challenge: String) = buildJsonObject {
        put("type", type); put("challenge", challenge)
        // The platform's origin hashes the app's signing certificate, not its package name.
        put("origin", "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray()))); put("crossOrigin", false)
    }.toString().toByteArray()

    /** rpIdHash, flags (UP, UV, backup eligible/state, and AT when [flags] has it) and the signature counter. */
    private fun authData(rpId: String, flags: Int, counter: Int) =
        sha256(rpId.toByteArray()) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(counter).array()

    private fun passkeys(context: Context) = synchronized(devices) { devices.getOrPut(context.applicationContext) { mutableListOf() } }

    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content

    private companion object {
        /** Each application (one per Robolectric test) is a device with its own passkeys. */
        val devices = WeakHashMap<Context, MutableList<Passkey>>()
        const val INVALID_STATE = "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR"

        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        fun coord(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        fun cborText(s: String) = byteArrayOf((0x60 + s.length).toByte()) + s.toByteArray()
        fun cborBytes(b: ByteArray) = ByteArrayOutputStream().apply {
            if (b.size < 24) write(0x40 + b.size) else if (b.size < 256) { write(0x58); write(b.size) } else { write(0x59); write(b.size shr 8); write(b.size and 0xFF) }
            write(b)
        }.toByteArray()
    }
}
