package com.drarolix.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/**
 * Clickable with no press indication (no ripple); for targets that give their own feedback or
 * none. No interaction source is passed, so none is created until one is needed.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
