/*
 * Builds the sign-in screen: a brand hero, a wordmark with caption, the form column and a register
 * link, each revealed in turn by AuthRise. LoginScreen owns five remembered states (email,
 * password, loading, pending, error) and hands them, with its coroutine scope, the api and the
 * optional bridge, to LoginFormColumn. submit and runBridge write to the same kind of state
 * holders. Both use loading as a single busy flag, so only one action runs at a time, and pending
 * records which action that is. The smaller composables (BrandHero, pressable, OrDivider,
 * InlineError, Spinner) are reusable pieces drawn from the theme's colors, spacing and motion.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.drarolix.core.net.GcApi
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * The four AuthRise blocks get indices 0 to 3, so they start appearing 0, 40, 80 and 120 ms after
 * the screen first composes. bridge may be null and is passed on unchanged.
 */
@Composable
fun LoginScreen(
    api: GcApi,
    onRegister: () -> Unit = {},
    onForgot: () -> Unit = {},
    bridge: AuthBridge? = null,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()

    // These states live here rather than in the form so that plain functions such as submit can
    // write to them. remember keeps them across recompositions but not across a configuration
    // change.
    val email    = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading  = remember { mutableStateOf(false) }
    // Null while idle. submit sets it to "pw" and runBridge sets it to its which argument.
    val pending  = remember { mutableStateOf<String?>(null) } // which action is busy
    val error    = remember { mutableStateOf<String?>(null) }

    GcScreen(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(GcSpace.xxl))

            // Hero (staggered): breathing brand mark → wordmark → caption.
            AuthRise(index = 0) { BrandHero(mark = "G") }
            Spacer(Modifier.height(GcSpace.lg))
            AuthRise(index = 1) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Boltwise", style = GcTheme.type.title)
                    Spacer(Modifier.height(GcSpace.sm))
                    Text(
                        "ДВИГУНЕЦЬ РОЗУМНОГО ОБСЛУГОВУВАННЯ",
                        color = c.accent,
                        style = GcTheme.type.caption,
                    )
                }
            }

            Spacer(Modifier.height(GcSpace.xl))

            // Inputs, error, primary action, Google and passkey.
            AuthRise(index = 2, modifier = Modifier.fillMaxWidth()) {
                // scope comes from rememberCoroutineScope, so coroutines launched through it are
                // cancelled when LoginScreen leaves composition.
                LoginFormColumn(email, password, error, loading, pending, scope, api, bridge, c, onForgot)
            }

            Spacer(Modifier.height(GcSpace.lg))

            AuthRise(index = 3) {
                Text(
                    "Реєстрація",
                    modifier = Modifier.pressable(onClick = onRegister),
                    color = c.accent,
                    style = GcTheme.type.caption,
                )
            }
            Spacer(Modifier.height(GcSpace.xxl))
        }
    }
}

// Validates the inputs and signs in; only a failure clears the busy state.
internal fun submit(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    pendingState: MutableState<String?>,
    api: GcApi,
) {
    // The delegates read and write the caller's MutableState objects directly, so every assignment
    // below recomposes whatever reads those states.
    var loading by loadingState; val email by emailState; val password by passwordState
    var error by errorState; var pending by pendingState
    // One action at a time: while any action is busy, every button of the form does nothing.
    if (loading) return
    // isBlank rejects whitespace-only input. For example, an email of "  " sets the error and
    // returns while loading is still false.
    if (email.isBlank() || password.isBlank()) {
        error = "Введи email і пароль."
        return
    }
    // The busy flags are set synchronously, before the coroutine starts, so a second tap that
    // arrives before the launch runs already hits the guard above.
    loading = true
    pending = "pw"
    error = null
    scope.launch {
        try {
            // Only the email is trimmed; the password is sent exactly as typed.
            api.login(email.trim(), password)
        } catch (e: Throwable) {
            error = "Не вдалося увійти. Перевір email і пароль."
            loading = false
            pending = null
        }
    }
}

// Runs a bridge action; on failure shows its message, or [fail] when it has none.
internal fun runBridge(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    pendingState: MutableState<String?>,
    errorState: MutableState<String?>,
    which: String,
    fail: String,
    action: suspend () -> Result<Unit>,
) {
    // The guard and flag order are the same as in submit, so a bridge action and a password
    // sign-in exclude each other.
    var loading by loadingState; var pending by pendingState; var error by errorState
    if (loading) return
    loading = true
    pending = which
    error = null
    scope.launch {
        // If the failure message is "Timeout", that text is shown. If the message is null or "",
        // the fail text is shown instead.
        action().onFailure { error = it.message?.takeIf { m -> m.isNotBlank() } ?: fail }
        // Unlike submit, both flags are cleared after success as well as after failure.
        loading = false
        pending = null
    }
}

@Composable
fun BrandHero(mark: String) {
    val c = GcTheme.colors
    // Subtle breathing pulse behind the accent disc.
    val ember = rememberEmberBreath()
    Box(contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(92.dp)
                .graphicsLayer { scaleX = ember; scaleY = ember }
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(c.accent.copy(alpha = 0.30f), Color.Transparent))),
        )
        Box(
            Modifier.size(52.dp).clip(GcRadius.lg)
                .background(Brush.verticalGradient(listOf(c.accentHover, c.accent))),
            contentAlignment = Alignment.Center,
        ) { Text(mark, color = c.fgOnAccent, style = GcTheme.type.title) }
    }
}

/* Shrinks slightly while pressed and runs [onClick] on click, without a ripple. */
@Composable
fun Modifier.pressable(onClick: () -> Unit): Modifier {
    // The remembered source keeps the same press stream across recompositions, so
    // collectIsPressedAsState tracks one gesture at a time.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale eases to 0.96 while pressed and back to 1 on release, using the theme's snappy
    // spec.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = GcTheme.motion.snappy(),
        label = "linkPress",
    )
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/* Fades and slides [content] up once it is first shown, delayed by [index]. */
@Composable
private fun AuthRise(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // shown starts false so the first frame draws the content fully transparent and offset.
    var shown by remember { mutableStateOf(false) }
    // The effect runs once each time the block enters composition. For index 3 it waits 120 ms
    // before starting the rise.
    LaunchedEffect(Unit) { delay(40L * index); shown = true }
    val p by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = GcTheme.motion.standard(),
        label = "rise",
    )
    Box(
        modifier.graphicsLayer {
            alpha = p
            // The offset shrinks as p grows. For example, p = 0 places the content 16 dp lower, p
            // = 0.5 places it 8 dp lower and p = 1 places it in place.
            translationY = (1f - p) * 16.dp.toPx()
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
fun OrDivider() {
    val c = GcTheme.colors
    // The two 1 dp lines each take weight 1f, so they split the width left over by the text
    // equally.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(Modifier.weight(1f).height(1.dp).background(c.line))
        Text("  або  ", color = c.fgFaint, style = GcTheme.type.caption)
        Box(Modifier.weight(1f).height(1.dp).background(c.line))
    }
}

/* Animated error banner; shows nothing when [message] is null. */
@Composable
fun InlineError(message: String?) {
    // A null message returns before anything is emitted, so no space is reserved for the banner.
    val m = message ?: return
    val c = GcTheme.colors
    // Keying on m resets shown when the text changes, so each new message plays the entrance
    // again. Setting the same text again does not replay it.
    var shown by remember(m) { mutableStateOf(false) }
    // shown is flipped only after the first composition, which gives the animation a 0 starting
    // value to run from.
    LaunchedEffect(m) { shown = true }
    val p by animateFloatAsState(if (shown) 1f else 0f, GcTheme.motion.standard(), label = "err")
    Row(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = p; translationY = (1f - p) * 6.dp.toPx() }
            .clip(GcRadius.md)
            .background(c.dangerSoft)
            .border(1.dp, c.danger.copy(alpha = 0.30f), GcRadius.md)
            .padding(horizontal = GcSpace.md, vertical = GcSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
    ) {
        GcIcon(GcIconKind.ShieldAlert, tint = c.danger, size = 16.dp)
        Text(m, modifier = Modifier.weight(1f), color = c.danger, style = GcTheme.type.body)
    }
}

/* Small rotating arc shown while an action is busy. */
@Composable
internal fun Spinner(color: Color, size: Dp = 16.dp) {
    val t = rememberInfiniteTransition(label = "spin")
    // The angle runs 0 to 360 every 760 ms with linear easing and restarts at 0, so the spin speed
    // is even.
    val angle by t.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(760, easing = LinearEasing)),
        label = "angle",
    )
    // slight pulse on top of the rotation
    val breath by t.animateFloat(
        initialValue = 0.86f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "spinBreath",
    )
    Canvas(Modifier.size(size).graphicsLayer { rotationZ = angle; scaleX = breath; scaleY = breath }) {
        drawArc(
            color = color,
            startAngle = 0f, sweepAngle = 288f, useCenter = false,
            style = Stroke(width = this.size.minDimension * 0.13f, cap = StrokeCap.Round),
        )
    }
}
