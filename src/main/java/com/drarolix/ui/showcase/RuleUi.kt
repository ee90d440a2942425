/*
 * Holds one rule row as preformatted strings plus the tone to render it.
 */
package com.drarolix.ui.showcase

import com.drarolix.ui.components.GcTone

data class RuleUi(
    val name: String,
    val due: String,
    val tone: GcTone,
    val last: String,
)
