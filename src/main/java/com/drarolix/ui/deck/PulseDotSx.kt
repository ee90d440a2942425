/*
 * Suspends until dotSx finishes a 360 ms keyed pulse ending at 1, shorter than the 460 ms settle
 * in playDotSxIn.
 */
package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

// Pulse the body dot horizontally — `sx` 1 → 0.82 → 1.08 → 1 over 360 ms.
internal suspend fun pulseDotSx(dotSx: Animatable<Float, AnimationVector1D>) {
    dotSx.animateTo(
        targetValue = 1f,
        animationSpec = keyframes {
            // The dip sits at 40% of 360 ms and the overshoot at 75%.
            durationMillis = 360; 1f at 0; 0.82f at 144; 1.08f at 270; 1f at 360
        }
    )
}
