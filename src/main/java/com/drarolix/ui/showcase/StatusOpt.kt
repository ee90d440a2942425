package com.drarolix.ui.showcase

/**
 * This class is private, so only code in this file can use it.
 */
private data class StatusOpt(
    val code: String,
    val label: String,
)
