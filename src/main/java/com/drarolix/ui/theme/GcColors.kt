package com.drarolix.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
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

/** Dark app palette; also the default value of [LocalGcColors]. */
public val GcDarkColors: GcColors = GcColors(
    canvas = Color(0xFF_14130F),
    canvasSunken = Color(0xFF_100F0C),
    surface = Color(0xFF_1D1B17),
    surfaceRaised = Color(0xFF_232019),
    surfaceOverlay = Color(0xFF_29261E),
    surfaceInset = Color(0xFF_1A1814),
    fg = Color(0xFF_F5F3EE),
    fgMuted = Color(0xFF_B6B2A9),
    fgSubtle = Color(0xFF_8C877E),
    fgFaint = Color(0xFF_6B675F),
    fgOnAccent = Color(0xFF_1E1A12),
    accent = Color(0xFF_F59E0B),
    accentHover = Color(0xFF_FBB024),
    accentSoft = Color(0x24_F59E0B),
    success = Color(0xFF_35C48D),
    successSoft = Color(0x26_35C48D),
    warning = Color(0xFF_F59E0B),
    warningSoft = Color(0x24_F59E0B),
    danger = Color(0xFF_E5484D),
    dangerSoft = Color(0x26_E5484D),
    info = Color(0xFF_5BA3E0),
    infoSoft = Color(0x26_5BA3E0),
    line = Color(0x0F_FFFFFF),
    lineStrong = Color(0x1C_FFFFFF),
    lineAccent = Color(0x59_F59E0B),
    isDark = true,
)

/** Light app palette. */
public val GcLightColors: GcColors = GcColors(
    canvas = Color(0xFF_F7F6F3),
    canvasSunken = Color(0xFF_EFEDE8),
    surface = Color(0xFF_FFFFFF),
    surfaceRaised = Color(0xFF_FCFBF9),
    surfaceOverlay = Color(0xFF_FFFFFF),
    surfaceInset = Color(0xFF_F4F2EE),
    fg = Color(0xFF_23211C),
    fgMuted = Color(0xFF_565249),
    fgSubtle = Color(0xFF_7C776C),
    fgFaint = Color(0xFF_9C978B),
    fgOnAccent = Color(0xFF_1E1A12),
    accent = Color(0xFF_D97706),
    accentHover = Color(0xFF_B45309),
    accentSoft = Color(0x1F_D97706),
    success = Color(0xFF_0F9D6A),
    successSoft = Color(0x1F_0F9D6A),
    warning = Color(0xFF_C77800),
    warningSoft = Color(0x1F_C77800),
    danger = Color(0xFF_D32F35),
    dangerSoft = Color(0x1F_D32F35),
    info = Color(0xFF_2E7CC4),
    infoSoft = Color(0x1F_2E7CC4),
    line = Color(0x14_000000),
    lineStrong = Color(0x24_000000),
    lineAccent = Color(0x4D_D97706),
    isDark = false,
)

/** Dark palette flagged with [GcColors.isSite]. */
public val GcSiteColors: GcColors = GcColors(
    canvas = Color(0xFF_080706),
    canvasSunken = Color(0xFF_050403),
    surface = Color(0xFF_12100E),
    surfaceRaised = Color(0xFF_181715),
    surfaceOverlay = Color(0xFF_201E1B),
    surfaceInset = Color(0xFF_0D0C0A),
    fg = Color(0xFF_F3F2EF),
    fgMuted = Color(0xFF_ADAAA7),
    fgSubtle = Color(0xFF_7D7A75),
    fgFaint = Color(0xFF_585550),
    fgOnAccent = Color(0xFF_130C05),
    accent = Color(0xFF_F49F1A),
    accentHover = Color(0xFF_FBB636),
    accentSoft = Color(0x24_F49F1A),
    success = Color(0xFF_4EC491),
    successSoft = Color(0x29_4EC491),
    warning = Color(0xFF_F49F1A),
    warningSoft = Color(0x29_F49F1A),
    danger = Color(0xFF_ED4952),
    dangerSoft = Color(0x2E_ED4952),
    info = Color(0xFF_5DB0D8),
    infoSoft = Color(0x29_5DB0D8),
    line = Color(0x0F_FFFFFF),
    lineStrong = Color(0x1C_FFFFFF),
    lineAccent = Color(0x59_F49F1A),
    isDark = true,
    isSite = true,
)

/**
 * Static local: replacing the provided palette recomposes everything below the provider, not just
 * the readers, which suits a value that is swapped rarely, such as on a theme switch. Composables
 * with no provider above them get GcDarkColors without any error, so isDark reads true and isSite
 * false there. The soft and line tokens carry alpha in the top byte: 0x24 is 36/255, about 14%
 * opacity, so their look depends on the surface beneath.
 */
public val LocalGcColors: ProvidableCompositionLocal<GcColors> = staticCompositionLocalOf { GcDarkColors }
