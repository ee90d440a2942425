/*
 * Holds one spending row as preformatted amount text plus a fractional share.
 */
package com.drarolix.ui.showcase

data class SpendUi(
    val name: String,
    val amount: String,
    val frac: Float,
)
