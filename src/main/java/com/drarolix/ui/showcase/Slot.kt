package com.drarolix.ui.showcase

import com.drarolix.core.obd.ButtonCategory
import com.drarolix.ui.components.GcIconKind

/**
 * One key of the comfort keypad: the learned button stored under [slug], with its label, short
 * caption, category and icon.
 */
data class Slot(
    val slug: String,
    val label: String,
    val short: String,
    val category: ButtonCategory,
    val icon: GcIconKind,
)
