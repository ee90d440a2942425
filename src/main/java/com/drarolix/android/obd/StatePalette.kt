/*
 * Keeps fixed Compose colours, each with alpha 0xFF and so fully opaque, as shared constants.
 */
package com.drarolix.android.obd

import androidx.compose.ui.graphics.Color

// Condition-state colors, from best to worst.
object StatePalette {
    val ideal     = Color(0xFF43C68C)
    val good      = Color(0xFF6FA98A)
    val watch     = Color(0xFFE7B53E)
    val warn      = Color(0xFFEC8A3C)
    val critical  = Color(0xFFEF5B54)
}
