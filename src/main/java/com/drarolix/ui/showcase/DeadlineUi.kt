/*
 * One deadline row with title, type label, due text and tone.
 */
package com.drarolix.ui.showcase

import com.drarolix.ui.components.GcTone

data class DeadlineUi(
    val title: String,
    val type: String,
    val due: String,
    val tone: GcTone,
)
