package com.drarolix.ui.organism

import androidx.compose.ui.geometry.Offset

/** Трансформ для вписування графа в область малювання (centering + fit). */
internal class FitTransform(val scale: Float, val dx: Float, val dy: Float) {
    /**
     * Scales first, then shifts: with scale 2 and dx 10, x 5 maps to 20.
     */
    fun apply(x: Float, y: Float): Offset = Offset(scale * x + dx, scale * y + dy)
}
