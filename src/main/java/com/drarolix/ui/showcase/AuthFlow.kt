/*
 * Runs the sign-in stage. AuthFlow keeps which of three screens is up in one remembered value and
 * switches between login, registration and password reset. The system back returns to login from
 * the other two. RegisterScreen and ForgotScreen share AuthPage's frame and launch their requests
 * in the composition's coroutine scope, with a loading flag that blocks double submits.
 * OnboardingGate is a separate step: it checks once whether the user has a workspace and a car,
 * and shows Onboarding until one is added.
 */
package com.drarolix.ui.showcase

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drarolix.core.net.GcApi
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

/**
 * Sign-in, shown by AppRoot until the session is authenticated: [LoginScreen] first, with the ways to
 * [RegisterScreen] and [ForgotScreen] and back (their link or the system back). A sign-in or a new
 * account sets the session's token, and AppRoot moves on to the app.
 */
@Composable
fun AuthFlow(api: GcApi, bridge: AuthBridge?) {
    // This is plain remember, not saved state, so the chosen screen survives recomposition but not
    // a configuration change.
    var screen by remember { mutableStateOf(AuthScreen.Login) }
    // One lambda serves as both the back link of the two secondary screens and the system back
    // handler, so both routes end in the same state.
    val back = { screen = AuthScreen.Login }
    // Disabled on Login, so a back press there falls through to the next enabled handler outside
    // this flow.
    BackHandler(enabled = screen != AuthScreen.Login, onBack = back)
    when (screen) {
        // Each branch is its own composable, so leaving a screen drops its remembered field
        // values, and returning to Register starts with blank fields.
        AuthScreen.Login -> LoginScreen(api, onRegister = { screen = AuthScreen.Register }, onForgot = { screen = AuthScreen.Forgot }, bridge)
        AuthScreen.Register -> RegisterScreen(api, bridge, back)
        AuthScreen.Forgot -> ForgotScreen(api, back)
    }
}

private enum class AuthScreen { Login, Register, Forgot }

/** A new account from [RegisterShowcaseCard]: full name, email and password ([GcApi.register]), or Google. */
@Composable
fun RegisterScreen(api: GcApi, bridge: AuthBridge?, onBack: () -> Unit) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The same loading state goes to runBridge below, so the form and the Google button share it.
    val loading = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // One action at a time, as on the sign-in screen; only the email and name are trimmed.
    fun create() {
        if (loading.value) return
        loading.value = true
        error.value = null
        scope.launch {
            // The password is sent untrimmed. Any failure shows the one message about email and
            // password length. Success changes nothing on this screen beyond the flag.
            runCatching { api.register(email.value.trim(), password.value, name.value.trim()) }
                .onFailure { error.value = "Не вдалося створити акаунт. Перевір email і пароль (мінімум 8 символів)." }
            // This sits after runCatching rather than inside onFailure, so the flag is reset after
            // either outcome.
            loading.value = false
        }
    }

    AuthPage("Новий акаунт", onBack) {
        RegisterShowcaseCard(c, name, email, password, onCreate = ::create, onGoogle = {
            runBridge(scope, loading, pending, error, "google", "Не вдалося увійти через Google") {
                // Without a bridge, the Google action counts as an immediate success and makes no
                // request.
                bridge?.signInWithGoogle() ?: Result.success(Unit)
            }
        })
        InlineError(error.value)
    }
}

/** The reset link by email, then "Перевір пошту" ([ForgotScreenContent]). */
@Composable
fun ForgotScreen(api: GcApi, onBack: () -> Unit) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // These are held here rather than inside the content, so the entered email and the sent flag
    // outlive the switch between the form and the confirmation.
    val sent = remember { mutableStateOf(false) }
    val content = ForgotScreenContent(c, scope, api, email, loading, sent)
    AuthPage("Відновлення пароля", onBack) {
        // Keyed on sent.value, so flipping it from false to true animates from the form to the
        // confirmation view.
        AnimatedContent(sent.value, label = "forgot") { done -> with(content) { invoke(done) } }
    }
}

/** The frame of the register and forgot screens: the brand mark, [title], [content] and the way back. */
@Composable
private fun AuthPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    val c = GcTheme.colors
    GcScreen {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(GcSpace.xxl),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandHero(mark = "G")
            Text(title, style = GcTheme.type.title)
            content()
            Text("Назад до входу", modifier = Modifier.pressable(onClick = onBack), color = c.accent, style = GcTheme.type.caption)
        }
    }
}

/**
 * Before the app shell: a user without a workspace or vehicle ([GcApi.resume]'s `hasWorkspace`, the
 * workspace's cars) first adds a car in [Onboarding]; everyone else, and that user once the car is
 * in, gets [content]. Nothing shows while the check runs; a failed check goes on to [content].
 */
@Composable
fun OnboardingGate(api: GcApi, content: @Composable () -> Unit) {
    var onboarding by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so the check runs once per entry into the composition, not again when api
    // changes.
    LaunchedEffect(Unit) {
        // Short-circuit: vehicles() is requested only when a workspace exists. With hasWorkspace
        // false the result is true after one call. Any thrown error gives false.
        onboarding = runCatching { !api.resume().hasWorkspace || api.vehicles().isEmpty() }.getOrDefault(false)
    }
    when (onboarding) {
        // onDone only flips the flag; the check is not run again.
        true -> Onboarding(api, onDone = { onboarding = false })
        false -> content()
        null -> Unit
    }
}
