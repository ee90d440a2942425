/*
 * Draws a chat input row: a text-field pill plus a circular send button built from a gradient dot
 * and an arrow icon, both placed at the row's end. When `out` is true the row spans the full width
 * and the pill pulls back to make room for the button. When it is false the row shrinks toward
 * `restWidth` and the button collapses away. Six `Animatable` values hold the button's pose and
 * are read inside `graphicsLayer`. A `LaunchedEffect` keyed on `out` drives them through
 * `runKeys`, which turns `KStop` lists into keyframe specs. `canSend` gates both the keyboard Send
 * action and the button tap.
 */
package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

/**
 * The bottom composer pill. When [out] is set the send button sits detached to
 * the right of a shortened input pill; otherwise the row narrows to [restWidth]
 * and the button collapses away. Transitions run as Compose keyframes.
 */
@Composable
fun DeckComposer(
    value: String,
    onValueChange: (String) -> Unit,
    out: Boolean,
    onFocusChange: (Boolean) -> Unit,
    onSend: () -> Unit,
    restWidth: Dp,
    modifier: Modifier = Modifier,
    placeholder: String = "Запитай про своє авто…",
) {
    val colors = GcTheme.colors
    val density = LocalDensity.current
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A value made only of whitespace gives false, which turns off both send paths and switches
    // the dot and arrow to their muted colours.
    val canSend = value.isNotBlank()

    // Send-button animations. Defaults match the collapsed (not out) state.
    val tx = remember { Animatable(-34f) }           // dot translateX, dp
    val sx = remember { Animatable(0f) }            // dot scaleX
    val sy = remember { Animatable(0f) }            // dot scaleY
    val arrowAlpha = remember { Animatable(0f) }
    // Starts at 0.2 rather than 0 because that equals the first stop of `OUT_A_SCALE` and the last
    // stop of `IN_A_SCALE`, so the rest pose matches where the animations begin and end.
    val arrowScale = remember { Animatable(0.2f) }
    // -70 is both the first stop of `OUT_A_ROT` and the last stop of `IN_A_ROT`.
    val arrowRot = remember { Animatable(-70f) }       // degrees

    // Held across recompositions so that only the effect's first run snaps; every later change of
    // `out` animates.
    var mounted by remember { mutableStateOf(false) }
    // A new `out` value cancels the previous run together with its child launches, and each new
    // `animateTo` also stops any animation already running on that `Animatable`.
    LaunchedEffect(out) {
        if (!mounted) {
            mounted = true
            // The defaults above already equal the final values of the `IN_` lists, so only a
            // start in the out state needs snapping, here to the final values of the `OUT_` lists.
            if (out) {
                tx.snapTo(0f); sx.snapTo(1f); sy.snapTo(1f)
                arrowAlpha.snapTo(1f); arrowScale.snapTo(1f); arrowRot.snapTo(0f)
            }
            return@LaunchedEffect
        }
        if (out) {
            // Each channel is launched separately so that all six play in parallel inside the
            // effect's scope.
            launch { tx.runKeys(OUT_MS, OUT_TX) }
            launch { sx.runKeys(OUT_MS, OUT_SX) }
            launch { sy.runKeys(OUT_MS, OUT_SY) }
            launch { arrowAlpha.runKeys(OUT_MS, OUT_A_ALPHA) }
            launch { arrowScale.runKeys(OUT_MS, OUT_A_SCALE) }
            launch { arrowRot.runKeys(OUT_MS, OUT_A_ROT) }
        } else {
            launch { tx.runKeys(IN_MS, IN_TX) }
            launch { sx.runKeys(IN_MS, IN_SX) }
            launch { sy.runKeys(IN_MS, IN_SY) }
            launch { arrowAlpha.runKeys(IN_MS, IN_A_ALPHA) }
            launch { arrowScale.runKeys(OUT_MS, IN_A_SCALE) }   // runs the full OUT_MS; reaches 0.2 at 0.30 then holds
            launch { arrowRot.runKeys(IN_MS, IN_A_ROT) }
        }
    }
    // 56dp is the 48dp button plus 8dp of spacing; the pill's end padding grows to this width so
    // the pill ends before the button.
    val fieldGapDp by animateDpAsState(
        targetValue = if (out) 56.dp else 0.dp,
        animationSpec = GcTheme.motion.gentle(),
        label = "fieldGap",
    )

    // When out, the row fills the width; otherwise it narrows to restWidth.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Dividing one Dp by another gives a plain Float. For example, a `restWidth` of 300dp in a
        // 400dp `maxWidth` gives 0.75, 150dp gives 0.375 and is raised to 0.5, and 500dp is capped
        // at 1.
        val chatFrac = (restWidth / maxWidth).coerceIn(0.5f, 1f)
        val animatedFrac by animateFloatAsState(
            targetValue = if (out) 1f else chatFrac,
            animationSpec = GcTheme.motion.gentle(),
            label = "cwrap",
        )
        // Keeps the `fillMaxWidth` fraction within 0..1 even if the animated value passes its
        // target.
        val rowFrac = animatedFrac.coerceIn(0f, 1f)
        // Compose padding rejects negative values, so any dip below zero during the animation is
        // clamped.
        val fieldEndGapSafe = fieldGapDp.coerceAtLeast(0.dp)
        // The dot and the arrow are 48dp tall inside this 52dp row and aligned to its end, so when
        // out they sit in the gap the pill leaves.
        Box(
            modifier = Modifier
                .fillMaxWidth(rowFrac)
                .align(Alignment.Center)
                .height(52.dp),
        ) {
            // The input pill; leaves an end gap for the send button when out.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = fieldEndGapSafe)
                    .clip(GcRadius.pill)
                    .background(colors.surfaceRaised)
                    .border(1.dp, if (focused) colors.lineAccent else colors.lineStrong, GcRadius.pill)
                    .clickableNoRipple { focusRequester.requestFocus() }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits under the field only while the text is empty, so a single
                // space hides it even though `canSend` is still false.
                if (value.isEmpty()) {
                    Text(placeholder, style = GcTheme.type.body, color = colors.fgFaint, maxLines = 1)
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    textStyle = GcTheme.type.body.copy(color = colors.fg),
                    cursorBrush = SolidColor(colors.accent),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onFocusChanged {
                            // The local flag picks the border colour; the caller gets the same
                            // value through `onFocusChange`.
                            focused = it.isFocused
                            onFocusChange(it.isFocused)
                        },
                )
            }

            // The dot behind the send button; translates and scales via keyframes.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(48.dp)
                    .graphicsLayer {
                        // `tx` is kept in dp and converted to pixels here: -34dp tucks the dot
                        // left behind the pill's end, and 0 leaves it flush with the row's end.
                        translationX = with(density) { tx.value.dp.toPx() }
                        scaleX = sx.value
                        scaleY = sy.value
                    }
                    .clip(CircleShape)
                    .then(
                        if (canSend) Modifier.background(
                            Brush.verticalGradient(listOf(colors.accentHover, colors.accent)),
                        )
                        else Modifier.background(
                            Brush.verticalGradient(listOf(colors.surfaceOverlay, colors.surfaceInset)),
                        ),
                    ),
            )

            // The send arrow; fades, scales and rotates in, and is tappable only when out.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(48.dp)
                    .graphicsLayer {
                        // Alpha is clamped to 0..1 and scale to at least 0, so the layer gets
                        // valid values whatever the keyframe curves produce.
                        alpha = arrowAlpha.value.coerceIn(0f, 1f)
                        val s = arrowScale.value.coerceAtLeast(0f)
                        scaleX = s; scaleY = s
                        rotationZ = arrowRot.value
                    }
                    .then(
                        if (out) Modifier.clickableNoRipple {
                            // The tap plays a squash on the dot's width only, 1 to 0.84 at 38% of
                            // 520ms (about 197ms) and back to 1, replacing any `sx` animation
                            // already running.
                            if (canSend) {
                                // fire-and-forget squash pulse on the dot
                                scope.launch {
                                    sx.runKeys(
                                        520,
                                        listOf(KStop(0.00f, 1f), KStop(0.38f, 0.84f, EaseOut), KStop(1.00f, 1f, EaseOut)),
                                    )
                                }
                                // Called right away, without waiting for the pulse to finish.
                                onSend()
                            }
                        } else Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                GcIcon(
                    GcIconKind.ArrowUp,
                    tint = if (canSend) colors.fgOnAccent else colors.fgFaint,
                    size = 19.dp,
                )
            }
        }
    }
}

// ---- Keyframes ----

data class KStop(val t: Float, val value: Float, val easing: Easing = EaseOut)

/**
 * The target is the last stop's value, and each stop becomes a keyframe at `t * dur` ms clamped
 * into 0..dur. For example, with 580ms the `OUT_TX` stop at 0.34 lands at 197ms with -31. An empty
 * list makes `last()` throw. The call suspends until the animation ends or is cancelled.
 */
suspend fun Animatable<Float, *>.runKeys(dur: Int, stops: List<KStop>) {
    animateTo(
        targetValue = stops.last().value,
        animationSpec = keyframes {
            durationMillis = dur
            // `using` sets the easing for the segment that starts at this stop and runs to the
            // next one.
            for (s in stops) s.value at (s.t * dur).toInt().coerceIn(0, dur) using s.easing
        },
    )
}

/**
 * Durations in milliseconds for the collapse (IN) and reveal (OUT) sequences.
 */
private const val IN_MS = 460
private const val OUT_MS = 580

// --- Out stops (dp for tx; degrees for rot; unitless otherwise) ---
private val E0 = CubicBezierEasing(0.55f, 0f, 0.50f, 1f)
private val E1 = CubicBezierEasing(0.45f, 0f, 0.30f, 1f)
private val E2 = CubicBezierEasing(0.30f, 0.60f, 0.25f, 1f)
private val E3 = CubicBezierEasing(0.30f, 1f, 0.40f, 1f)

/**
 * The dot slides from -34dp to 0, overshoots to 5dp at 78% (452ms), then settles through -2dp to
 * 0.
 */
private val OUT_TX: List<KStop> = listOf(
    KStop(0.00f, -34f, E0),
    KStop(0.34f, -31f, E1),
    KStop(0.56f, -17f, E2),
    KStop(0.78f, 5f, E3),
    KStop(0.90f, -2f, EaseOut),
    KStop(1.00f, 0f, EaseOut),
)
/**
 * Width reaches 1.24 at 56% while the height in `OUT_SY` is only 0.84, so the dot is stretched
 * sideways as it slides; both reach 1.10 at 78% and then settle at 1.
 */
private val OUT_SX: List<KStop> = listOf(
    KStop(0.00f, 0f, E0),
    KStop(0.34f, 0.72f, E1),
    KStop(0.56f, 1.24f, E2),
    KStop(0.78f, 1.10f, E3),
    KStop(0.90f, 0.96f, EaseOut),
    KStop(1.00f, 1f, EaseOut),
)
private val OUT_SY: List<KStop> = listOf(
    KStop(0.00f, 0f, E0),
    KStop(0.34f, 0.72f, E1),
    KStop(0.56f, 0.84f, E2),
    KStop(0.78f, 1.10f, E3),
    KStop(0.90f, 0.96f, EaseOut),
    KStop(1.00f, 1f, EaseOut),
)
/**
 * The arrow stays hidden for the first 60% (348ms) and fades in fully by 82% (475ms), after the
 * dot has mostly arrived.
 */
private val OUT_A_ALPHA: List<KStop> = listOf(KStop(0f, 0f), KStop(0.60f, 0f), KStop(0.82f, 1f, EaseOut), KStop(1f, 1f))
/**
 * Scale pops to 1.22 at 82%, dips to 0.96 at 93% and ends at 1.
 */
private val OUT_A_SCALE: List<KStop> = listOf(KStop(0f, 0.20f), KStop(0.60f, 0.20f), KStop(0.82f, 1.22f, EaseOut), KStop(0.93f, 0.96f), KStop(1f, 1f))
/**
 * Rotation swings from -70° past upright to 9°, back to -2° and finally to 0.
 */
private val OUT_A_ROT: List<KStop> = listOf(KStop(0f, -70f), KStop(0.60f, -70f), KStop(0.82f, 9f, EaseOut), KStop(0.93f, -2f), KStop(1f, 0f))

// --- In stops ---
private val I0 = CubicBezierEasing(0.55f, 0f, 0.70f, 0.40f)
private val I1 = CubicBezierEasing(0.30f, 0.70f, 0.30f, 1f)
private val I2 = CubicBezierEasing(0.30f, 1f, 0.40f, 1f)

/**
 * The reverse slide reaches -34dp by 90% (414ms of 460) and holds there for the rest of the run.
 */
private val IN_TX: List<KStop> = listOf(
    KStop(0.00f, 0f, I0),
    KStop(0.40f, -15f, I1),
    KStop(0.70f, -31f, I2),
    KStop(0.90f, -34f),
    KStop(1.00f, -34f),
)
/**
 * Width bulges to 1.20 at 40% while the height only eases to 0.88; both then shrink to 0.
 */
val IN_SX: List<KStop> = listOf(
    KStop(0.00f, 1f, I0),
    KStop(0.40f, 1.20f, I1),
    KStop(0.70f, 0.55f, I2),
    KStop(0.90f, 0.18f),
    KStop(1.00f, 0f),
)
val IN_SY: List<KStop> = listOf(
    KStop(0.00f, 1f, I0),
    KStop(0.40f, 0.88f, I1),
    KStop(0.70f, 0.55f, I2),
    KStop(0.90f, 0.18f),
    KStop(1.00f, 0f),
)
// Going in, the arrow fades, shrinks and rotates away by the 30% mark.
private val IN_A_ALPHA: List<KStop> = listOf(KStop(0f, 1f), KStop(0.30f, 0f), KStop(1f, 0f))
private val IN_A_SCALE: List<KStop> = listOf(KStop(0f, 1f), KStop(0.30f, 0.20f), KStop(1f, 0.20f))
/**
 * Rotation is at -50° by 30% and keeps turning to -70° while the arrow is invisible, so it ends
 * where `OUT_A_ROT` begins.
 */
private val IN_A_ROT: List<KStop> = listOf(KStop(0f, 0f), KStop(0.30f, -50f), KStop(1f, -70f))
