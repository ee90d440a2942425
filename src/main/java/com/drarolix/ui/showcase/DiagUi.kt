/*
 * Diagnostics card values, each null when the scan lacks it.
 */
package com.drarolix.ui.showcase

data class DiagUi(
    val powerPct: Int?,
    val dtc: String?,
    val lastScan: String?,
)
