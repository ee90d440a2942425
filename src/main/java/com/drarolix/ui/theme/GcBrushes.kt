package com.drarolix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush

/** Gradient recipes built from the active palette. */
object GcBrushes {
    /** Brushed-steel text fill for the headline wordmark, taken from the ACTIVE palette. */
    @Composable
    fun metal(): Brush {
        // Read at composition, so the brush follows the active palette.
        val c = GcTheme.colors
        // fg drops to 92% alpha by 60% of the height, then shifts to fgMuted at the bottom.
        return Brush.verticalGradient(
            0f to c.fg,
            0.6f to c.fg.copy(alpha = 0.92f),
            1f to c.fgMuted,
        )
    }

    /** A warm sheen in the accent's own hue. */
    @Composable
    fun accentSheen(): Brush {
        val c = GcTheme.colors
        return Brush.verticalGradient(listOf(c.accentHover, c.accent))
    }

    /** A lifted top edge settling into the surface. */
    @Composable
    fun surfaceGlass(): Brush {
        val c = GcTheme.colors
        return Brush.verticalGradient(listOf(c.surfaceRaised, c.surface))
    }
}
