package com.drarolix.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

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

/**
 * Ambient page background: the canvas colour with two soft radial glows on top.
 *
 * The site palette gets an accent glow at the top and a sunken-canvas shade at the bottom;
 * other palettes get a warm accent bloom at the top and a cool info wash at the bottom-left,
 * both stronger on dark palettes.
 */
fun Modifier.gcAmbientBackground(colors: GcColors): Modifier {
    // Glows scale with the drawn size, so they track resizes.
    return drawBehind {
        drawRect(colors.canvas)
        if (colors.isSite) {
            // Centred above the top edge, so only the lower part shows; brush and circle share
            // centre and radius so the fade ends exactly at the rim (400 px wide gives 460 px).
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(colors.accent.copy(alpha = 0.1f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * -0.06f),
                    radius = size.width * 1.15f,
                ),
                radius = size.width * 1.15f,
                center = Offset(size.width * 0.5f, size.height * -0.06f),
            )
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(colors.canvasSunken.copy(alpha = 0.9f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * 1.12f),
                    radius = size.width * 1.1f,
                ),
                radius = size.width * 1.1f,
                center = Offset(size.width * 0.5f, size.height * 1.12f),
            )
            // The site palette stops here; the warm and cool glows below never draw for it.
            return@drawBehind
        }
        // Dark palettes get almost double strength: 0.13 vs 0.07 warm, 0.06 vs 0.035 cool.
        val warmA = (if (colors.isDark) 0.13f else 0.07f)
        val coolA = (if (colors.isDark) 0.06f else 0.035f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(colors.accent.copy(alpha = warmA), Color.Transparent),
                center = Offset(size.width * 0.5f, size.height * -0.04f),
                radius = size.width * 0.95f,
            ),
            radius = size.width * 0.95f,
            center = Offset(size.width * 0.5f, size.height * -0.04f),
        )
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(colors.info.copy(alpha = coolA), Color.Transparent),
                center = Offset(size.width * 0.08f, size.height * 0.94f),
                radius = size.width * 0.8f,
            ),
            radius = size.width * 0.8f,
            center = Offset(size.width * 0.08f, size.height * 0.94f),
        )
    }
}
