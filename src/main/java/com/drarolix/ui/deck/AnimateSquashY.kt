/*
 * Suspends until squashY finishes a keyed vertical bounce ending at 1, dipping at 230 ms as
 * animateSquashX peaks.
 */
package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

// Vertical squash-stretch: 1 → 0.62 → 1.08 → 1 over 460 ms.
internal suspend fun animateSquashY(squashY: Animatable<Float, AnimationVector1D>) {
    squashY.animateTo(
        targetValue = 1f,
        animationSpec = keyframes {
            // Keying 1f at 0 restarts from 1 whatever squashY holds.
            durationMillis = 460; 1f at 0; 0.62f at 230; 1.08f at 377; 1f at 460
        }
    )
}
