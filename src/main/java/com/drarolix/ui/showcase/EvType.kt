package com.drarolix.ui.showcase

/** A display label paired with its electrification type code. */
private data class EvType(val label: String, val code: String)
