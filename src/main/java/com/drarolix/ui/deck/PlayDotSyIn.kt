package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Settle the body dot vertically through the IN_SY keyframes over 460 ms.
internal suspend fun playDotSyIn(dotSy: Animatable<Float, AnimationVector1D>) {
    // Same 460 ms as the squash animations; keep these durations in step.
    dotSy.runKeys(460, IN_SY)
}
