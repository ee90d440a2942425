/*
 * Adds press feedback that shrinks an element to 98% scale while a pointer is held down and
 * animates it back on release. The pointer loop flips a remembered flag, the animated scale
 * follows that flag, and graphicsLayer applies the scale only when drawing, so layout size is
 * unchanged.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

@Suppress("DEPRECATION")
private fun Modifier.pressFeedback(): Modifier = composed {
    // Remembered so the pointerInput key stays the same across recompositions and the gesture loop
    // isn't restarted.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = remember { mutableStateOf(false) }
    val scale by animateFloatAsState(targetValue = if (pressed.value) 0.98f else 1f, label = "val")
    graphicsLayer { scaleX = scale; scaleY = scale }
        .pointerInput(interactionSource) {
            // Track press state without consuming events, so clicks still reach other handlers
            awaitPointerEventScope {
                while (true) {
                    // With requireUnconsumed = false, a down that another handler already consumed
                    // still counts as a press.
                    awaitFirstDown(requireUnconsumed = false)
                    pressed.value = true
                    // Returns on either release or cancellation, so the flag is reset in both
                    // cases before the loop waits for the next press.
                    waitForUpOrCancellation()
                    pressed.value = false
                }
            }
        }
        .clickable(interactionSource = interactionSource, indication = null) {}
}
