/*
 * Drives the sign-in screens end to end under Robolectric against a backend started for each test,
 * using the same GcSession that the composed tree observes and the tests assert on. start composes
 * a switch on session.state: while unauthenticated it shows AuthFlow with an AndroidAuthBridge,
 * and once authenticated it shows OnboardingGate around a single sign-out text. Tests that need an
 * existing account create it first through a separate session, then start the UI. They wait on
 * texts or on the session's user, since every backend call completes asynchronously.
 */
package com.drarolix.ui.showcase

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.AndroidTokenStore
import com.drarolix.android.AppRun
import com.drarolix.android.auth.AndroidAuthBridge
import com.drarolix.core.GcSession
import com.drarolix.core.data.InMemoryTokenStore
import com.drarolix.core.net.GcApi
import com.drarolix.core.net.buildGcClient
import com.drarolix.stubs.credentials.CredentialManagerStandIn
import com.drarolix.ui.theme.DraroLixTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in screens as AppRoot shows them, with the app's token store, bridge and the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CredentialManagerStandIn::class], qualifiers = "w411dp-h891dp")
class AuthFlowTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes a new instance for each test, so every test gets its own backend, which stop
     * shuts down after the test.
     */
    private val backend = AppRun.startBackend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Backed by the app's token store, so a token written by sign-in stays available to any
     * GcSession built on this context; the relaunch test and the final assertNull rely on that.
     */
    private val session = GcSession(AndroidTokenStore(context))
    private val api = GcApi(buildGcClient(session), session)
    /**
     * nanoTime keeps the address unique per test, so a registration never meets an account left by
     * another test.
     */
    private val email = "driver-${System.nanoTime()}@example.com"

    @After fun stop() = backend.stop()

    /** AppRoot's switch: signed in, onboarding before a shell that only signs out; else [AuthFlow]. */
    private fun start() = rule.setContent {
        DraroLixTheme("dark") {
            val auth by session.state.collectAsState()
            val ctx = LocalContext.current
            // remember keeps one bridge across the recompositions that auth state changes cause.
            val bridge = remember { AndroidAuthBridge(ctx, api) }
            val scope = rememberCoroutineScope()
            if (auth.authenticated) OnboardingGate(api) { Text("Вийти", Modifier.clickable { scope.launch { session.signOut() } }) }
            else AuthFlow(api, bridge)
        }
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * field indexes editable nodes in composition order, so the same index means a different input
     * on each form.
     */
    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Waits on the session rather than on screen text, so it holds whichever screen follows
     * sign-in.
     */
    private fun signedInAs(mail: String) = rule.waitUntil(10_000) { session.state.value.user?.email == mail }
    private fun account() = runBlocking {
        // An in-memory store with no token keeps this registration off the UI's session, which
        // stays signed out until the test signs in.
        val other = GcSession(InMemoryTokenStore(null))
        GcApi(buildGcClient(other), other).register(email, "password-123", "Ann Driver")
    }

    @Test fun newUserRegistersAddsTheFirstCarAndSignsOut() {
        start()
        click("Реєстрація")
        type(0, "Olena Driver"); type(1, email); type(2, "password-123")
        click("Створити акаунт")
        // Registration leaves the user signed in, so onboarding asks for the first car before the
        // shell appears.
        waitFor("Додати авто")
        type(0, "Skoda"); type(1, "Octavia"); type(2, "2019")
        click("Додати авто")
        waitFor("Вийти")
        assertEquals("Olena Driver", session.state.value.user?.displayName)
        assertEquals("Octavia", runBlocking { api.activeVehicle() }?.model)
        click("Вийти")
        waitFor("Реєстрація")
        assertFalse(session.state.value.authenticated)
        // Signing out also clears the persisted token, checked through a fresh store on the same
        // context.
        assertNull(runBlocking { AndroidTokenStore(context).get() })
    }

    @Test fun signsInWithPassword() {
        account()
        start()
        type(0, email); type(1, "password-123")
        click("Увійти")
        signedInAs(email)
    }

    @Test fun wrongPasswordShowsTheError() {
        account()
        start()
        // One character off the registered password.
        type(0, email); type(1, "password-124")
        click("Увійти")
        waitFor("Не вдалося увійти. Перевір email і пароль.")
        assertFalse(session.state.value.authenticated)
    }

    @Test fun signsInWithTheDevicesGoogleAccount() {
        // Robolectric's AccountManager shadow now holds a com.google account with the test email
        // for the Google sign-in path to find.
        shadowOf(AccountManager.get(context)).addAccount(Account(email, "com.google"))
        start()
        click("Продовжити з Google")
        signedInAs(email)
    }

    @Test fun signsInWithAPasskeyRegisteredBefore() {
        runBlocking {
            // register goes through the UI's own session and signs it in, so registerPasskey can
            // run; signOut then leaves the UI on the sign-in screens.
            api.register(email, "password-123", "Ann Driver")
            AndroidAuthBridge(context, api).registerPasskey().getOrThrow()
            session.signOut()
        }
        start()
        click("Увійти ключем або відбитком")
        signedInAs(email)
    }

    @Test fun asksForAPasswordResetMail() {
        account()
        start()
        click("Забув пароль?")
        type(0, email)
        click("Надіслати посилання")
        waitFor("Перевір пошту")
        // Signs in the UI's session only to read notifications, where the reset request must have
        // left one.
        runBlocking { api.login(email, "password-123") }
        assertTrue(runBlocking { api.notifications() }.any { it.title == "Скидання пароля" })
    }

    @Test fun relaunchWithTheStoredTokenSkipsSignIn() = runBlocking {
        api.register(email, "password-123", "Ann Driver")
        // A new process: the session comes back from the encrypted store, as AppRoot boots it.
        val relaunched = GcSession(AndroidTokenStore(context)).apply { bootstrap() }
        // bootstrap restores the authenticated flag from the stored token alone; the user's email
        // is checked only after resume has called the backend.
        assertTrue(relaunched.state.value.authenticated)
        GcApi(buildGcClient(relaunched), relaunched).resume()
        assertEquals(email, relaunched.state.value.user?.email)
    }
}
