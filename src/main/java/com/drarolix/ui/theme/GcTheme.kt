package com.drarolix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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

/**
 * Fallback typography built on the platform default and monospace
 * families; [DraroLixTheme] provides the Geist-based scale instead.
 */
val GcDefaultTypography = gcTypography(
    sans = FontFamily.Default,
    mono = FontFamily.Monospace,
)

/**
 * CompositionLocal for [GcTypography]. Provided by [DraroLixTheme]; the
 * `MaterialTheme.typography` is also derived from the same scale so direct M3
 * usage stays working. Access via [GcTheme]`.type`.
 */
val LocalGcTypography = staticCompositionLocalOf { GcDefaultTypography }

/**
 * DraroLix theme.
 *
 * Selects a palette and provides it via a CompositionLocal plus a Material 3
 * adapter so framework components (Switch, OutlinedTextField cursor,
 * etc.) pick up the brand ink and accent tone.
 *
 * @param theme `"system"` / `"light"` / `"dark"` / `"site"`; any other
 *   value follows the system setting.
 */
@Composable
fun DraroLixTheme(
    theme: String = "system",
    content: @Composable () -> Unit,
) {
    // Read on every composition, even when an explicit theme ignores it, so the composable calls
    // here stay the same as `theme` changes.
    val systemDark = isSystemInDarkTheme()
    // Only these three strings pick a fixed palette. Any other value, including a misspelling or
    // different case, falls back to the system setting.
    val palette: GcColors = when (theme) {
        "dark" -> GcDarkColors
        "site" -> GcSiteColors
        "light" -> GcLightColors
        else -> if (systemDark) GcDarkColors else GcLightColors
    }
    // Geist families replace the platform fonts of GcDefaultTypography. This one scale feeds both
    // LocalGcTypography and MaterialTheme.
    val typography = gcTypography(
        sans = geistFamily(),
        mono = geistMonoFamily(),
    )

    // The scheme builder follows palette.isDark, not the theme string, so "site" gets dark or
    // light Material defaults from its own flag. Material roles not mapped below keep that
    // builder's defaults.
    val m3Colors = if (palette.isDark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.fgOnAccent,
            background = palette.canvas,
            onBackground = palette.fg,
            surface = palette.surface,
            onSurface = palette.fg,
            surfaceVariant = palette.surfaceRaised,
            onSurfaceVariant = palette.fgMuted,
            error = palette.danger,
            outline = palette.lineStrong,
        )
    } else {
        // Keep these arguments in step with the dark branch. Only the builder defaults for
        // unmapped roles differ.
        lightColorScheme(
            // Light mode: same mapping as dark mode.
            primary = palette.accent,
            onPrimary = palette.fgOnAccent,
            background = palette.canvas,
            onBackground = palette.fg,
            surface = palette.surface,
            onSurface = palette.fg,
            surfaceVariant = palette.surfaceRaised,
            onSurfaceVariant = palette.fgMuted,
            error = palette.danger,
            outline = palette.lineStrong,
        )
    }

    CompositionLocalProvider(
        LocalGcColors provides palette,
        LocalGcMotion provides GcMotion,
        LocalGcTypography provides typography,
        // All bare `Text(...)` calls without an explicit `color`
        // resolve to this, keeping implicit-color text on GcColors.fg.
        LocalContentColor provides palette.fg,
    ) {
        // MaterialTheme sits inside the Gc locals, so content sees both. Its default text style
        // for bare Text is bodyLarge, which maps to GcTypography.body.
        MaterialTheme(
            colorScheme = m3Colors,
            typography = typography.toMaterial(),
            content = content,
        )
    }
}

/**
 * Adapter: lifts the Gc tokens into a Material [Typography] so framework
 * components that read [MaterialTheme.typography] still see the same scale.
 */
private fun GcTypography.toMaterial(): Typography = Typography(
    displayLarge = display,
    headlineMedium = title,
    titleMedium = heading,
    bodyLarge = body,
    bodyMedium = body,
    labelLarge = label,
    // mono token has no natural M3 slot — labelSmall is the closest.
    labelSmall = mono,
)

/**
 * Builds the type scale from a sans family (all text styles) and a mono
 * family (the mono style).
 */
fun gcTypography(sans: FontFamily, mono: FontFamily): GcTypography = GcTypography(
    TextStyle(
        fontFamily = sans,
        fontSize = 32.sp,
        lineHeight = 36.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.8).sp,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 42.sp,
        lineHeight = 42.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-1.4).sp,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 22.sp,
        lineHeight = 27.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.4).sp,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.1).sp,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 14.sp,
        lineHeight = 21.sp,
        fontWeight = FontWeight.Normal,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 13.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
    ),
    TextStyle(
        fontFamily = sans,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.6.sp,
    ),
    TextStyle(
        fontFamily = mono,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.2.sp,
    ),
)
