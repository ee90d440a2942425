package com.drarolix.ui.showcase

import com.drarolix.core.obd.ButtonCategory
import com.drarolix.ui.components.GcIconKind

/**
 * This class is private, so only code in this file can use it.
 */
private data class Slot(
    val slug: String,
    val label: String,
    val short: String,
    val category: ButtonCategory,
    val icon: GcIconKind,
)
