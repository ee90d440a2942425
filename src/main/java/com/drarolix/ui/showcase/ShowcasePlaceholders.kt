/*
 * Infinitely repeating animations for loading states and the logomark. ShimmerBox animates its own
 * alpha. rememberShimmer returns a breathing alpha that callers pass into SkeletonBox, and
 * rememberEmberBreath returns a scale for the caller to apply. Because one rememberShimmer value
 * can be handed to many SkeletonBox calls, those bars breathe in step. Each transition lives only
 * as long as the composable that remembered it.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme

// Breathing placeholders and the ember breath the showcase screens share (each was declared in
// several of their files).

/**
 * Skeleton loading placeholder — an animated PULSE (alpha breathe) in the neutral
 * inset tone.
 */
@Composable
internal fun ShimmerBox(modifier: Modifier) {
    val c = GcTheme.colors
    val t = rememberInfiniteTransition(label = "shimmer")
    // Alpha runs from 0.4 to 1 over 950 ms, then reverses, giving a 1.9 s breathe that never turns
    // fully transparent.
    val a by t.animateFloat(
        0.4f, 1f,
        infiniteRepeatable(tween(950), RepeatMode.Reverse),
        label = "a",
    )
    // Alpha is read inside the graphicsLayer block, so each animation frame only redraws the layer
    // instead of recomposing. The layer sits before background, so the fill fades with it.
    Box(modifier.graphicsLayer { alpha = a }.background(c.surfaceInset))
}

/** One restrained shimmer that breathes the inset track, repeating back and forth. */
@Composable
fun rememberShimmer(): Float {
    // The transition is remembered per call site, so two rememberShimmer calls run two separate
    // breaths.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Alpha runs 0.40 → 1 in 950ms, then back again, so one full breath takes 1.9s and the bars
    // never vanish completely.
    val alpha by transition.animateFloat(
        initialValue = 0.40f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(950, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    // Returning the value reads the animated state during composition, so every caller recomposes
    // on each frame, unlike ShimmerBox, which reads it in the draw layer.
    return alpha
}

/** A rounded, slowly breathing placeholder bar; a null width fills the available width. */
@Composable
fun SkeletonBox(shimmer: Float, width: Dp? = null, height: Dp = 12.dp, shape: Shape = GcRadius.sm) {
    val base = if (width != null) Modifier.width(width) else Modifier.fillMaxWidth()
    // Clip comes before background, so the fill takes the rounded shape. The shimmer value only
    // sets the alpha of the inset color, so size and shape stay fixed while the tint breathes; a
    // value of 0.4 gives a 40 % tint.
    Box(
        modifier = base
            .height(height)
            .clip(shape)
            .background(GcTheme.colors.surfaceInset.copy(alpha = shimmer)),
    )
}

/** Slow breathing scale for the ember logomark. */
@Composable
fun rememberEmberBreath(): Float {
    val t = rememberInfiniteTransition(label = "ember")
    // The scale swings between 0.90 and 1.10 over 2800 ms each way, so a full in-and-out breath
    // takes 5600 ms.
    val s by t.animateFloat(
        initialValue = 0.90f,
        targetValue = 1.10f,
        animationSpec = infiniteRepeatable(
            animation = tween(2800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "emberScale",
    )
    // Returned as a bare factor for the caller to apply, for example through graphicsLayer scaleX
    // and scaleY.
    return s
}
