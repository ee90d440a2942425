/*
 * Suspends until squashX finishes a keyed horizontal bounce ending at 1, or until another
 * animation on it cancels this call.
 */
package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes

// Horizontal squash-stretch: 1 → 1.85 → 0.94 → 1 over 460 ms.
internal suspend fun animateSquashX(squashX: Animatable<Float, AnimationVector1D>) {
    squashX.animateTo(
        targetValue = 1f,
        animationSpec = keyframes {
            // Keying 1f at 0 restarts from 1 whatever squashX holds, and the marks match
            // animateSquashY.
            durationMillis = 460; 1f at 0; 1.85f at 230; 0.94f at 377; 1f at 460
        }
    )
}
