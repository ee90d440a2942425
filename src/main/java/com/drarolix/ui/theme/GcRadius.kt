package com.drarolix.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shape tokens — rounded-corner shapes from small to pill.
 */
object GcRadius {
    /** 4dp corners. */
    val xs = RoundedCornerShape(4.dp)

    /** 8dp corners. */
    val sm = RoundedCornerShape(8.dp)

    /** 12dp corners. */
    val md = RoundedCornerShape(12.dp)

    /** 16dp corners. */
    val lg = RoundedCornerShape(16.dp)

    /** 20dp corners. */
    val xl = RoundedCornerShape(20.dp)

    /** Fully rounded ends. */
    val pill = RoundedCornerShape(999.dp)

    /** Corner radius of cards as a size, the radius of [lg], for building shapes. */
    val card = 16.dp
}
