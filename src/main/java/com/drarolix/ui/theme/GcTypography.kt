package com.drarolix.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
) {
    // Variants the screens read, derived from the eight styles above so they keep the active
    // font families.

    /** Smaller body text for secondary lines: [body] at 13sp. */
    val bodySm: TextStyle get() = body.copy(fontSize = 13.sp, lineHeight = 18.sp)

    /** Emphasised body text: [body] in SemiBold. */
    val bodyEmph: TextStyle get() = body.copy(fontWeight = FontWeight.SemiBold)

    /** Emphasised mono text such as codes: [mono] in SemiBold. */
    val monoEmph: TextStyle get() = mono.copy(fontWeight = FontWeight.SemiBold)

    /** Section subheading, a step under [heading]: 14sp SemiBold. */
    val subhead: TextStyle get() = heading.copy(fontSize = 14.sp, lineHeight = 19.sp)

    /** Footnotes and inline messages: [body] at 12sp. */
    val footnote: TextStyle get() = body.copy(fontSize = 12.sp, lineHeight = 16.sp)

    /** Third-level text, such as a status line under a value: [caption] without its tracking. */
    val text3: TextStyle get() = caption.copy(letterSpacing = 0.sp)

    /** Numeric readouts: [title] with tabular figures, so digits keep their width as they change. */
    val number: TextStyle get() = title.copy(fontFeatureSettings = "tnum")
}
