/*
 * Each getter is a read-only composable evaluated on every read, not stored. It reads GcTheme.type
 * at that moment, and the resized styles build a fresh copy each time.
 */
package com.drarolix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * The type scale under Material-style names (`displayLarge`, `bodySmall`, ...) plus the mono
 * variants, for screens written against those names. Every style is read from [GcTheme]`.type`,
 * so it follows the fonts [DraroLixTheme] provides. Also reachable as [GcTheme]`.typography`.
 */
object AppTypography {
    /** Large display line; [GcTypography.display]. */
    val displayLarge: TextStyle
        @Composable @ReadOnlyComposable get() = GcTheme.type.display

    /** Small body text; [GcTypography.bodySm]. */
    val bodySmall: TextStyle
        @Composable @ReadOnlyComposable get() = GcTheme.type.bodySm

    /** Large label, 14sp; [GcTypography.label] one step up. */
    val labelLarge: TextStyle
        /**
         * Only size and line height change, to 14 sp on a 20 sp line. Family, weight and letter
         * spacing come from the label style.
         */
        @Composable @ReadOnlyComposable get() = GcTheme.type.label.copy(fontSize = 14.sp, lineHeight = 20.sp)

    /** Label text; [GcTypography.label]. */
    val labelMedium: TextStyle
        @Composable @ReadOnlyComposable get() = GcTheme.type.label

    /** Mono text; [GcTypography.mono]. */
    val mono: TextStyle
        @Composable @ReadOnlyComposable get() = GcTheme.type.mono

    /** Small mono text, 11sp. */
    val monoSmall: TextStyle
        @Composable @ReadOnlyComposable get() = GcTheme.type.mono.copy(fontSize = 11.sp, lineHeight = 14.sp)

    /** Widely tracked small mono line above a heading. */
    val monoEyebrow: TextStyle
        /**
         * Uses the same 11 sp on 14 sp as monoSmall plus 1.6 sp tracking. The two copies are
         * written separately, so changing monoSmall leaves this one as it is.
         */
        @Composable @ReadOnlyComposable get() = GcTheme.type.mono.copy(fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 1.6.sp)
}
