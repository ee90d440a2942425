package com.drarolix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design-system color tokens, provided to composables through [LocalGcColors].
 */
data class GcColors(
    // Surfaces
    val canvas: Color,
    val canvasSunken: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceOverlay: Color,
    val surfaceInset: Color,
    // Text
    val fg: Color,
    val fgMuted: Color,
    val fgSubtle: Color,
    val fgFaint: Color,
    val fgOnAccent: Color,
    // Accent
    val accent: Color,
    val accentHover: Color,
    val accentSoft: Color,
    // Semantic
    val success: Color,
    val successSoft: Color,
    val warning: Color,
    val warningSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val info: Color,
    val infoSoft: Color,
    // Lines
    val line: Color,
    val lineStrong: Color,
    val lineAccent: Color,
    // Mode flags
    val isDark: Boolean,
    val isSite: Boolean = false,
) {
    // Names the screens read for the tokens above. Each one follows the active palette, so it
    // needs no value of its own in the three palettes.

    /** Page background; same as [canvas]. */
    val bg0: Color get() = canvas

    /** Recessed wells and tracks; same as [surfaceInset]. */
    val recess: Color get() = surfaceInset

    /** Divider and outline color; same as [line]. */
    val border: Color get() = line

    /** Thinnest outline; same as [line]. */
    val hairline: Color get() = line

    /** Primary text; same as [fg]. */
    val text: Color get() = fg

    /** Secondary text; same as [fgMuted]. */
    val textMuted: Color get() = fgMuted

    /** Dimmed text such as eyebrows; same as [fgSubtle]. */
    val textDim: Color get() = fgSubtle

    /** Secondary text; same as [fgMuted]. */
    val muted: Color get() = fgMuted

    /** Second text level; same as [fgMuted]. */
    val t2: Color get() = fgMuted

    /** Secondary text on Material surfaces; same as [fgMuted]. */
    val onSurfaceVariant: Color get() = fgMuted

    /** Ink on accent fills; same as [fgOnAccent]. */
    val onAccent: Color get() = fgOnAccent

    /** Ink on accent fills; same as [fgOnAccent]. */
    val accentFg: Color get() = fgOnAccent

    /** Brighter accent step for gradient ends; same as [accentHover]. */
    val accentBright: Color get() = accentHover

    /** The glowing brand tone; same as [accent]. */
    val ember: Color get() = accent

    /** The lighter ember step, full opacity; same as [accentHover]. */
    val emberSoft: Color get() = accentHover

    /** Gold marks; same as [warning]. */
    val gold: Color get() = warning

    /** Warning tone; same as [warning]. */
    val warn: Color get() = warning

    /** Bad value tone; same as [danger]. */
    val bad: Color get() = danger

    /** Critical state tone; same as [danger]. */
    val crit: Color get() = danger

    /** Border around success content: [success] at 30% alpha, like the tone borders of GcBadge. */
    val successRim: Color get() = success.copy(alpha = 0.3f)

    /** Border around danger content: [danger] at 30% alpha, like the tone borders of GcBadge. */
    val dangerRim: Color get() = danger.copy(alpha = 0.3f)
}
