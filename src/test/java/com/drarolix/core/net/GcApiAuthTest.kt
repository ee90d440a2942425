/*
 * Checks sign-in through GcApi and GcSession. A password login fills the session's user, role and
 * workspace. A token kept in a store brings the identity back through bootstrap and resume, and a
 * token the server rejects signs the session out and empties its store. The second test signs in
 * with an ID token, then enrols a passkey and signs in with it, and each ceremony is bound to its
 * own challenge.
 */
package com.drarolix.core.net

import com.drarolix.core.GcSession
import com.drarolix.core.data.InMemoryTokenStore
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signing in, keeping and losing the session, against the stand-in backend. */
class GcApiAuthTest {
    /**
     * Base64url without padding, the encoding used for JWT segments and WebAuthn clientDataJSON.
     */
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    @Test
    fun passwordSignInKeepsTheSessionAndA401SignsOut() = runBlocking {
        val email = StandIn.email()
        val (first, _) = StandIn.client()
        assertTrue(first.register(email, "secret-pass", "Ann Driver").hasWorkspace)

        val (api, session) = StandIn.client()
        assertTrue(runCatching { api.login(email, "wrong-pass") }.isFailure)
        // A wrong password fails and leaves the session unauthenticated.
        assertFalse(session.state.value.authenticated)
        assertTrue(api.login(email, "secret-pass").hasWorkspace)
        assertEquals("Ann Driver", session.state.value.user?.displayName)
        assertTrue(session.workspaceId != null && session.state.value.role == "owner")

        // A stored token restores the identity on the next launch.
        val restored = GcSession(InMemoryTokenStore(session.token)).apply { bootstrap() }
        GcApi(buildGcClient(restored), restored).resume()
        assertEquals(email, restored.state.value.user?.email)

        // A token the server no longer knows: the call fails and the session is signed out.
        val store = InMemoryTokenStore("forged-token")
        val stale = GcSession(store).apply { bootstrap() }
        assertTrue(runCatching { GcApi(buildGcClient(stale), stale).vehicles() }.isFailure)
        assertFalse(stale.state.value.authenticated)
        // The rejected token is also removed from the store, so the next launch starts signed out.
        assertNull(store.get())
        first.forgotPassword(email)
    }

    @Test
    fun googleAndPasskeySignIn() = runBlocking {
        val email = StandIn.email()
        val (api, session) = StandIn.client()
        // An unsigned three-part token with alg none that carries sub, email and name claims. A
        // malformed token is refused.
        val idToken = b64("""{"alg":"none"}""") + "." + b64("""{"sub":"g-42","email":"$email","name":"Gail Google"}""") + ".sig"
        assertTrue(runCatching { api.loginWithGoogle("not-a-token") }.isFailure)
        api.loginWithGoogle(idToken)
        assertEquals("Gail Google", session.state.value.user?.displayName)

        // Enrol a passkey the way the credential manager answers: clientDataJSON echoes the challenge.
        fun answer(options: String, type: String, id: String): String {
            val challenge = Json.parseToJsonElement(options).jsonObject["challenge"]!!.jsonPrimitive.content
            // clientDataJSON carries the ceremony type and the challenge taken from the begin
            // options, which the server matches against the state from begin.
            val client = b64("""{"type":"$type","challenge":"$challenge","origin":"android:apk-key-hash:x"}""")
            return """{"id":"$id","rawId":"$id","type":"public-key","response":{"clientDataJSON":"$client","attestationObject":"o"}}"""
        }
        val (regOptions, reg) = api.webauthnRegisterBegin()
        api.webauthnRegisterComplete(answer(regOptions, "webauthn.create", "cred-1"), reg, "Pixel")

        val (other, otherSession) = StandIn.client()
        val (loginOptions, state) = other.webauthnLoginBegin(null)
        // A response to another ceremony's challenge is refused.
        assertTrue(runCatching { other.webauthnLoginComplete(answer(regOptions, "webauthn.get", "cred-1"), state) }.isFailure)
        val (again, state2) = other.webauthnLoginBegin(email)
        other.webauthnLoginComplete(answer(again, "webauthn.get", "cred-1"), state2)
        assertEquals(email, otherSession.state.value.user?.email)
        assertTrue(loginOptions.contains("challenge"))
    }
}
