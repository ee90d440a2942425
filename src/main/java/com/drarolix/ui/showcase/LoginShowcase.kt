/*
 * Renders a static login screen demo: a logo square, a caption, a card with email and password
 * fields and a button, and a register line, stacked and centred in a padded column. Each of the
 * four blocks is wrapped in Rise with an increasing index, so they fade in and slide up one after
 * another when the screen first appears. Rise owns its own shown flag and animation, so the blocks
 * share no state beyond their index. The email and password values live in LoginShowcase and are
 * passed down to the text fields.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.ProtocolCard
import com.drarolix.ui.theme.AppTypography
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

/**
 * "Ember" login demo built from DraroLix primitives:
 * breathing logomark and staggered rise on load.
 */
@Composable
fun LoginShowcase(modifier: Modifier = Modifier) {
    val colors = GcTheme.colors
    // The text fields do not store text themselves; their onValueChange lambdas write into these
    // remembered states, and that change is what recomposes the fields with the new value.
    var email by remember { mutableStateOf("operative@mail.example") }
    var password by remember { mutableStateOf("supersecret") }

    GcScreen(modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(GcSpace.xxl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Logomark ──────────────────────────────────────────
            Rise(0) {
                // The same value scales both axes, so the square grows and shrinks evenly about
                // its centre. graphicsLayer does not change layout, so the slot stays 72dp and
                // nearby content does not move.
                val emberScale = rememberEmberBreath()
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .graphicsLayer { scaleX = emberScale; scaleY = emberScale }
                        .background(colors.accent, RoundedCornerShape(22.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A smaller circle filled with the background colour sits centred in the
                    // accent square, so it looks like a hole punched through the mark.
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(colors.bg0, CircleShape),
                    )
                }
            }

            Spacer(Modifier.height(GcSpace.lg))

            // The indices 0 to 3 set the stagger. With 40 ms per step, the blocks start at 0, 40,
            // 80 and 120 ms.
            Rise(1) {
                Text(
                    text = "the ember protocol",
                    style = AppTypography.monoEyebrow,
                    color = colors.textDim,
                )
            }

            Spacer(Modifier.height(GcSpace.xxl))

            // The width modifier goes on Rise's wrapping Box. Without it, the Box would wrap its
            // content and the card could not take the column's full width.
            Rise(2, Modifier.fillMaxWidth()) {
                ProtocolCard {
                    Text(
                        text = "Transmit.",
                        style = AppTypography.displayLarge,
                        color = colors.text,
                    )
                    Text(
                        text = "The signal reaches every device you own.",
                        style = AppTypography.bodySmall,
                        color = colors.textMuted,
                    )
                    GcTextField(
                        label = "EMAIL",
                        value = email,
                        onValueChange = { email = it },
                        helperText = "Firebase credentials — same as the web protocol log",
                    )
                    GcTextField(
                        label = "PASSWORD",
                        value = password,
                        onValueChange = { password = it },
                        error = "Authentication failed — verify credentials and relog.",
                    )
                    GcButton("◆  TRANSMIT", onClick = { })
                }
            }

            Spacer(Modifier.height(GcSpace.lg))

            Rise(3) {
                Row {
                    Text(
                        text = "new operative?  ",
                        style = AppTypography.bodySmall,
                        color = colors.textMuted,
                    )
                    Text(
                        text = "Register",
                        style = AppTypography.labelMedium,
                        color = colors.accent,
                    )
                }
            }
        }
    }
}

/** Staggered entrance: fade + rise, delayed by [index]. */
@Composable
private fun Rise(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Starting at false makes the first frame draw at progress 0, so the content is invisible and
    // 16dp low before the effect runs.
    var shown by remember { mutableStateOf(false) }
    // The Unit key runs the effect once, when Rise enters composition. Recompositions do not
    // restart it, so the entrance plays only once.
    LaunchedEffect(Unit) {
        // Index 2 waits 80 ms before flipping shown. An index of 0 gives a zero delay, which
        // returns at once.
        delay(index * 40L)
        shown = true
    }
    // Flipping shown from 0 to 1 animates progress with the theme's standard spec instead of
    // jumping straight to the final state.
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = GcTheme.motion.standard(),
        label = "rise",
    )
    Box(
        modifier = modifier.graphicsLayer {
            alpha = progress
            // The offset shrinks as progress grows. At progress 0.25 the content is shifted (1 −
            // 0.25) × 16 = 12dp down and drawn at 25% alpha. At progress 1 it sits in place, fully
            // opaque.
            translationY = (1f - progress) * 16.dp.toPx()
        },
    ) { content() }
}
