package com.drarolix.ui.deck

import com.drarolix.ui.components.GcIconKind

/** A launchable deck destination. */
data class DeckDest(
    val id: String,
    val label: String,
    val icon: GcIconKind
)
