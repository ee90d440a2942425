/*
 * Renders a login form: email and password fields, a forgot-password link, an inline error, a
 * password submit button and, when an AuthBridge offers them, Google and passkey buttons. All
 * state is owned by the caller and passed in as MutableState values. The form writes only the
 * email and password values itself, and hands the states and scope to submit or runBridge on
 * click. Each button shows busy text only while loadingState is true and pendingState equals its
 * own tag ("pw", "google" or "passkey"), so a pending sign-in changes one button and leaves the
 * others idle.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drarolix.core.net.GcApi
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Reading each state's value during composition subscribes this composable, so changes made by
 * submit or runBridge recompose the labels and marks; c supplies the link and spinner tints.
 */
@Composable
fun LoginFormColumn(
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    pendingState: MutableState<String?>,
    scope: CoroutineScope,
    api: GcApi,
    bridge: AuthBridge?,
    c: GcColors,
    onForgot: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each edit is written straight back to emailState, and KeyboardType.Email only picks the
        // keyboard layout.
        GcTextField(
            label = "Email",
            value = emailState.value,
            onValueChange = { emailState.value = it },
            placeholder = "you@example.com",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        // The nested column uses 6.dp instead of the outer GcSpace.lg, so the forgot link sits
        // closer to the password field than the other rows do.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The field sets password = true on GcTextField as well as the Password keyboard type.
            GcTextField(
                label = "Пароль",
                value = passwordState.value,
                onValueChange = { passwordState.value = it },
                placeholder = "Твій пароль",
                password = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Лінк "Забув пароль?" під полем пароля
            Text(
                text = "Забув пароль?",
                style = GcTheme.type.caption,
                color = c.accent,
                modifier = Modifier
                    .align(Alignment.End)
                    .pressable(onForgot),
            )
        }

        // errorState.value may be null and is passed through as it is.
        InlineError(errorState.value)

        // With loading true and pending "pw", this still yields "Продовжити з Google", because
        // only the "google" tag switches it to the busy text.
        val googleLabel = if (loadingState.value && pendingState.value == "google")
            "З'єднання…" else "Продовжити з Google"
        // Uses the tag "pw"; submit is given no tag here, unlike the bridge buttons.
        val passwordLabel = if (loadingState.value && pendingState.value == "pw")
            "Вхід…" else "Увійти"

        // When idle the password button gets a null leading, so it has no icon, unlike the
        // bridge buttons.
        GcButton(
            text = passwordLabel,
            onClick = { submit(scope, loadingState, emailState, passwordState, errorState, pendingState, api) },
            modifier = Modifier.fillMaxWidth(),
            variant = GcButtonVariant.Primary,
            leading = if (loadingState.value && pendingState.value == "pw") {
                { PasswordButtonContent(c) }
            } else null,
        )

        // Comparing with == true makes a null bridge count as unavailable, so the divider appears
        // only when at least one bridge option is offered.
        if (bridge?.googleAvailable == true || bridge?.passkeyAvailable == true) {
            OrDivider()
        }

        // Inside this branch bridge is known to be non-null, so the click lambda calls
        // signInWithGoogle directly; the "google" passed to runBridge is the same tag the label
        // and leading checks match.
        if (bridge?.googleAvailable == true) {
            GcButton(
                text = googleLabel,
                onClick = {
                    runBridge(scope, loadingState, pendingState, errorState, "google",
                        "Не вдалося увійти через Google") { bridge.signInWithGoogle() }
                },
                modifier = Modifier.fillMaxWidth(),
                variant = GcButtonVariant.Secondary,
                leading = if (loadingState.value && pendingState.value == "google") {
                    { GoogleButtonContent(c) }
                } else {
                    { GoogleIcon() }
                },
            )
        }

        // Follows the Google pattern with the tag "passkey", but computes its label inline and
        // swaps the fingerprint icon for a spinner while busy.
        if (bridge?.passkeyAvailable == true) {
            GcButton(
                text = if (loadingState.value && pendingState.value == "passkey")
                    "Перевірка…" else "Увійти ключем або відбитком",
                onClick = {
                    runBridge(scope, loadingState, pendingState, errorState, "passkey",
                        "Не вдалося увійти ключем") { bridge.signInWithPasskey() }
                },
                modifier = Modifier.fillMaxWidth(),
                variant = GcButtonVariant.Secondary,
                leading = if (loadingState.value && pendingState.value == "passkey") {
                    { PasskeyLoadingContent(c) }
                } else {
                    { PasskeyButtonContent(c) }
                },
            )
        }
    }
}

/** Busy mark of the password button. */
@Composable
fun PasswordButtonContent(c: GcColors) = Spinner(c.fgOnAccent)

/** Busy mark of the Google button. */
@Composable
fun GoogleButtonContent(c: GcColors) = Spinner(c.accent)

/** The Google mark beside "Продовжити з Google". */
@Composable
fun GoogleIcon() = Text("G", style = GcTheme.type.label)

/** The passkey mark: a fingerprint, as the button offers a key or a fingerprint. */
@Composable
fun PasskeyButtonContent(c: GcColors) = Icon(Icons.Outlined.Fingerprint, null, tint = c.accent, modifier = Modifier.size(16.dp))

/** Busy mark of the passkey button. */
@Composable
fun PasskeyLoadingContent(c: GcColors) = Spinner(c.accent)
