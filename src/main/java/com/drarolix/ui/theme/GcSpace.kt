package com.drarolix.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing tokens on a 4dp grid.
 *
 * Pure data, no @Composable members — accessed directly as
 * [GcSpace]`.md`. Theme-invariant; no injection point needed.
 */
object GcSpace {
    /** 2dp. */
    val xxs = 2.dp

    /** 4dp. */
    val xs = 4.dp

    /** 8dp. */
    val sm = 8.dp

    /** 12dp. */
    val md = 12.dp

    /** 16dp. */
    val lg = 16.dp

    /** 20dp. */
    val xl = 20.dp

    /** 24dp. */
    val xxl = 24.dp

    /** 32dp. */
    val xxxl = 32.dp

    /** 48dp. */
    val huge = 48.dp
}
