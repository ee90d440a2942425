package com.drarolix.ui.showcase

/** Two-slot card: an up and a down slot under a title. */
data class WindowCard(val title: String, val up: Slot, val down: Slot)
