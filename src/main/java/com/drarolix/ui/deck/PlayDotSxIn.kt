package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Settle the body dot horizontally through the IN_SX keyframes over 460 ms.
internal suspend fun playDotSxIn(dotSx: Animatable<Float, AnimationVector1D>) {
    // Same 460 ms as animateSquashX and animateSquashY; change them together so the dot stays in
    // step.
    dotSx.runKeys(460, IN_SX)
}
