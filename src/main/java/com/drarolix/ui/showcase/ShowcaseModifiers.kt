/*
 * Two composable Modifier extensions: pressable turns the pressed state of its own interaction
 * source into an animated scale, and staggerReveal turns a one-shot flag into an animated progress
 * from 0 to 1. Both apply their value through graphicsLayer, so only drawing changes, and both can
 * only be called during composition.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.drarolix.ui.theme.GcMotion
import kotlinx.coroutines.delay

// Modifiers the showcase screens share (each was declared in several of their files).

/** Clickable without indication that scales down to [min] while pressed. */
@Composable
fun Modifier.pressable(onClick: () -> Unit, min: Float = GcMotion.PRESS_MIN): Modifier {
    // Remembered so that the same source feeds both the clickable and the pressed-state collector
    // across recompositions. A fresh source on each recomposition would drop a press that is in
    // progress.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) min else 1f, animationSpec = GcMotion.snappy(), label = "pr"
    )
    // Scaling happens in the draw layer, so layout size and neighbouring items do not change while
    // pressed.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/**
 * Staggered reveal modifier — fades + lifts on appear, delayed by [index].
 */
@Composable
fun Modifier.staggerReveal(index: Int): Modifier {
    // Starts false, so the first frame draws fully transparent and lowered. Nothing resets it, so
    // the element stays shown afterwards.
    var shown by remember { mutableStateOf(false) }
    val p by animateFloatAsState(
        if (shown) 1f else 0f, GcMotion.standard(), label = "stagger",
    )
    // Keyed on Unit, so the reveal runs once per entry into composition; index 5 waits 200 ms, and
    // a negative index does not wait at all.
    LaunchedEffect(Unit) {
        delay(index * 40L)
        // Flipping the flag is what starts the animation of p toward 1.
        shown = true
    }
    return graphicsLayer {
        alpha = p
        // The lift is in pixels, not dp: 14 px below at the start, 7 px when p is 0.5.
        translationY = (1f - p) * 14f
    }
}
