package com.drarolix.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.IntOffset

/**
 * Motion tokens — shared spring and tween specs for state changes.
 *
 * - [snappy] for quick release-back motion with a faint overshoot.
 * - [standard] for default value changes and reveals.
 * - [gentle] for soft entrances with no bounce.
 * - [bouncy] for springs with a small overshoot.
 * - [offset] for row repositions.
 * - [fade] for cross-fades.
 *
 * [StaggerStepMs] is the per-row cascade step for staggered list entrances.
 *
 * Pure data, no @Composable members — provided via [LocalGcMotion] for a
 * single injection point.
 */
object GcMotion {

    /** Per-row cascade step, in milliseconds. */
    const val StaggerStepMs: Int = 40

    /** Standard tween duration, in milliseconds; the length of [fade]. */
    const val DUR_STD: Int = 220

    /** Scale a pressed element shrinks to. */
    const val PRESS_MIN: Float = 0.98f

    /** Ease-out curve that starts fast and settles softly. */
    val SmoothOut: Easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

    /** Snap-back / release motion — quick with a faint overshoot. */
    fun <T> snappy(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow)

    /** Default value changes and standard reveals. */
    fun <T> standard(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.82f, stiffness = Spring.StiffnessLow)

    /** Soft ease-out with no bounce. */
    fun <T> gentle(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.9f, stiffness = 220f)

    /** Spring with a small overshoot. */
    fun <T> bouncy(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.58f, stiffness = Spring.StiffnessMedium)

    /** Row repositions (e.g. a row shifting as the block above grows). */
    fun offset(): FiniteAnimationSpec<IntOffset> =
        spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessLow)

    /** Reveals of a value such as a filling bar — a tween of [DUR_STD] × 3 on [SmoothOut]. */
    fun <T> reveal(): FiniteAnimationSpec<T> =
        tween(durationMillis = DUR_STD * 3, easing = SmoothOut)

    /** Cross-fades — a 220ms tween. */
    fun <T> fade(): FiniteAnimationSpec<T> =
        tween(durationMillis = DUR_STD)
}

/**
 * Default is the same object provided by DraroLixTheme, so reads outside it match.
 */
val LocalGcMotion = staticCompositionLocalOf { GcMotion }
