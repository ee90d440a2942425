package com.drarolix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Unified accessor — `GcTheme.colors.X`, `GcTheme.type.Y`, `GcTheme.motion.Z`
 * inside any composable.
 *
 * @sample
 * ```
 * Box(modifier = Modifier.background(GcTheme.colors.canvas)) {
 *     Text(
 *         text = "Hello",
 *         color = GcTheme.colors.fg,
 *         style = GcTheme.type.title,
 *     )
 * }
 * ```
 */
object GcTheme {
    val colors: GcColors
        @Composable @ReadOnlyComposable get() = LocalGcColors.current

    /**
     * Outside DraroLixTheme this yields GcDefaultTypography, not the Geist scale.
     */
    val type: GcTypography
        @Composable @ReadOnlyComposable get() = LocalGcTypography.current

    /**
     * Motion tokens from [LocalGcMotion].
     */
    val motion: GcMotion
        @Composable @ReadOnlyComposable get() = LocalGcMotion.current

    /**
     * The type scale under Material-style names, see [AppTypography].
     */
    val typography: AppTypography
        get() = AppTypography
}
