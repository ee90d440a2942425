package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

/** Shimmering placeholder box. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, shape: RoundedCornerShape = GcRadius.sm) {
    val c = GcTheme.colors
    val inf = rememberInfiniteTransition(label = "shimmer")
    // Each pass from 0.4 to 1 takes 900 ms, then reverses, so one full pulse lasts 1.8 s.
    val alpha by inf.animateFloat(
        0.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
    )
    Box(modifier.clip(shape).background(c.surfaceInset.copy(alpha = alpha)))
}

/**
 * Staggered reveal modifier — fades + lifts on appear, delayed by [index].
 */
@Composable
fun Modifier.staggerReveal(index: Int): Modifier {
    var shown by remember { mutableStateOf(false) }
    val p by animateFloatAsState(
        if (shown) 1f else 0f, GcMotion.standard(), label = "stagger",
    )
    // Keyed on Unit, so the reveal runs once per entry into composition; index 5 waits 200 ms, and
    // a negative index does not wait at all.
    LaunchedEffect(Unit) {
        delay(index * 40L)
        shown = true
    }
    return graphicsLayer {
        alpha = p
        // The lift is in pixels, not dp: 14 px below at the start, 7 px when p is 0.5.
        translationY = (1f - p) * 14f
    }
}
