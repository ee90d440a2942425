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
)
