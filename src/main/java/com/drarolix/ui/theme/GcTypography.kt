package com.drarolix.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Data class, so two instances are equal only when all eight styles match.
 */
data class GcTypography(
    val display: TextStyle,
    val stat: TextStyle,
    val title: TextStyle,
    val heading: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
    val mono: TextStyle
)
