package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The deck's animations:
 *  - an elastic "jelly" squash-and-stretch for cards, and
 *  - a pop-over zoom for deck panels: scale from ~0 to a small overshoot
 *    past 1 with short settles between, landing on 1.
 * Each plays on a pair of animatables, one per axis.
 */

// Squash-and-stretch keyframes: a gentle and a strong variant.
val SoftJelly = listOf(
    JellyStop(0.0f, 1.0f, 1.0f),
    JellyStop(0.28f, 1.045f, 0.94f),
    JellyStop(0.55f, 0.975f, 1.03f),
    JellyStop(0.78f, 1.012f, 0.99f),
    JellyStop(1.0f, 1.0f, 1.0f),
)
/**
 * This has the same timing shape as SoftJelly, with a deeper squash and an earlier first peak.
 */
val HardJelly = listOf(
    JellyStop(0.0f, 1.0f, 1.0f),
    JellyStop(0.22f, 1.12f, 0.82f),
    JellyStop(0.5f, 0.93f, 1.08f),
    JellyStop(0.74f, 1.035f, 0.975f),
    JellyStop(1.0f, 1.0f, 1.0f),
)

const val PanelOpenMs = 700
const val PanelCloseMs = 250

private val E_OPEN0 = CubicBezierEasing(0.20f, 0.72f, 0.28f, 1f)
private val E_OPEN1 = CubicBezierEasing(0.34f, 0f, 0.20f, 1f)
private val E_OPEN2 = CubicBezierEasing(0.4f, 0f, 0.4f, 1f)
val E_CLOSE = CubicBezierEasing(0.5f, 0f, 0.75f, 0.4f)

// Panels: grow from 0.06 with a small overshoot and decaying settles,
// landing on 1. Times are fractions of PanelOpenMs.
val PanelOpenChain = listOf(
    ScaleStop(0.00f, 0.06f, 0.06f, E_OPEN0),
    ScaleStop(0.52f, 0.968f, 0.985f, E_OPEN1),
    ScaleStop(0.70f, 1.022f, 1.014f, E_OPEN2),
    ScaleStop(0.83f, 0.993f, 0.997f, E_OPEN2),
    ScaleStop(0.93f, 1.007f, 1.004f, E_OPEN2),
    ScaleStop(1.00f, 1.0f, 1.0f, E_OPEN2),
)

/** A keyframe of [value] at [timeStamp] ms, in the call form the keyframe chains below use. */
private fun <T> KeyframesSpec.KeyframesSpecConfig<T>.at(value: T, timeStamp: Int) = value at timeStamp

/** Plays a scale from the stops via two animatables (x and y axes). */
suspend fun playJelly(
    sx: Animatable<Float, *>, sy: Animatable<Float, *>, stops: List<JellyStop>, durationMs: Int,
) = coroutineScope {
    // Stop times are truncated to whole milliseconds, e.g. 0.5 × 600 = 300. The final stop should
    // match the animateTo target of 1.
    launch { sx.animateTo(1f, keyframes { this.durationMillis = durationMs; stops.forEach { at(it.sx, (it.t * durationMs).toInt()) using LinearEasing } }) }
    launch { sy.animateTo(1f, keyframes { this.durationMillis = durationMs; stops.forEach { at(it.sy, (it.t * durationMs).toInt()) using LinearEasing } }) }
}

/**
 * coroutineScope returns only after both axes finish, and cancelling the caller cancels both.
 */
suspend fun playPanelOpen(sx: Animatable<Float, *>, sy: Animatable<Float, *>) = coroutineScope {
    // In keyframes, a stop's easing shapes the segment that begins at it. E_OPEN0 drives the
    // growth from 0 to 364 ms (0.52 × 700), E_OPEN1 the overshoot up to 490 ms, and E_OPEN2 the
    // settles. The last stop's easing has no segment to shape.
    launch { sx.animateTo(1f, keyframes { durationMillis = PanelOpenMs; PanelOpenChain.forEach { at(it.sx, (it.t * PanelOpenMs).toInt()) using it.easing } }) }
    launch { sy.animateTo(1f, keyframes { durationMillis = PanelOpenMs; PanelOpenChain.forEach { at(it.sy, (it.t * PanelOpenMs).toInt()) using it.easing } }) }
}

suspend fun playPanelClose(sx: Animatable<Float, *>, sy: Animatable<Float, *>) = coroutineScope {
    // Both axes share one tween, so they shrink in step and end at 0.05, not 0.
    launch { sx.animateTo(0.05f, tween(PanelCloseMs, easing = E_CLOSE)) }
    launch { sy.animateTo(0.05f, tween(PanelCloseMs, easing = E_CLOSE)) }
}
