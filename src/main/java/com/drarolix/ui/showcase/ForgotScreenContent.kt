/*
 * Shows a forgot-password flow inside an animated content switch: an email form or, once done, a
 * check mark confirmation that grows in. The send button calls forgotScreenSubmit, which refuses a
 * second request while loading, runs the API call in the given scope, sets sent only on success
 * and clears loading afterwards. All state lives in MutableState values owned by the caller and
 * shared by reference, so changes made here recompose whoever reads them.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; email, loading and sent are read and written by both the form and the
 * submit helper.
 */
class ForgotScreenContent(
    private val c: GcColors,
    private val scope: CoroutineScope,
    private val api: GcApi,
    private val email: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
) {
    // Shows the confirmation once the link was sent, otherwise the email form.
    @Composable
    operator fun AnimatedContentScope.invoke(done: Boolean) {
        if (done) {
            // Starts false so the first frame draws the check at 0.6 scale; flipping it after
            // composition is what starts the animation toward 1.
            val appear = remember { mutableStateOf(false) }
            // Keyed on Unit, so it runs once each time the done branch enters composition.
            LaunchedEffect(Unit) { forgotScreenAppear(appear) }
            val s by animateFloatAsState(
                if (appear.value) 1f else 0.6f,
                GcTheme.motion.bouncy(),
                label = "check",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                // Alpha maps the scale range 0.6 to 1 onto 0 to 1: s = 0.8 gives 0.2 / 0.4 = 0.5,
                // and coerceIn keeps the alpha in range if the spring goes past 1 or under 0.6.
                Box(
                    Modifier
                        .size(40.dp)
                        .graphicsLayer { scaleX = s; scaleY = s; alpha = ((s - 0.6f) / 0.4f).coerceIn(0f, 1f) }
                        .clip(CircleShape)
                        .background(c.successSoft),
                    Alignment.Center,
                ) { GcIcon(GcIconKind.CheckCircle, tint = c.success, size = 20.dp) }
                Text("Перевір пошту", color = c.fg, style = GcTheme.type.body)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.lg), horizontalAlignment = Alignment.Start) {
                // The field keeps the text exactly as typed; trimming happens only when it is
                // sent.
                GcTextField("Email", email.value, { email.value = it }, placeholder = "you@example.com", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                val butText = if (loading.value) "Надсилаємо…" else "Надіслати посилання"
                // The spinner slot is filled only while loading and is null otherwise.
                GcButton(butText, { scope.forgotScreenSubmit(loading, email, api, sent) }, Modifier.fillMaxWidth(), GcButtonVariant.Primary, if (loading.value) { { ForgotScreenSpinner(c) } } else null)
            }
        }
    }
}

/** Sends the reset link to the typed email ([GcApi.forgotPassword], an EmailBody); [sent] turns true once it went out. */
private fun CoroutineScope.forgotScreenSubmit(loading: MutableState<Boolean>, email: MutableState<String>, api: GcApi, sent: MutableState<Boolean>) {
    // One request at a time; a failed one only brings the button back.
    if (loading.value) return
    // Set before launch so a second tap before the coroutine starts is already refused.
    loading.value = true
    launch {
        // Failures are caught here, so sent stays false and the form remains for a retry.
        runCatching { api.forgotPassword(email.value.trim()) }.onSuccess { sent.value = true }
        // Runs after success and after a caught failure alike.
        loading.value = false
    }
}

/** Lets the confirmation grow in from its first, small frame. */
private fun forgotScreenAppear(appear: MutableState<Boolean>) {
    // Called from the effect, after the first frame has composed with the small scale.
    appear.value = true
}

/** Busy mark of the send button. */
@Composable
private fun ForgotScreenSpinner(c: GcColors) = Spinner(c.fgOnAccent)
