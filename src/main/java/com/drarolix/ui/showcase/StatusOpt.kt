package com.drarolix.ui.showcase

/**
 * One vehicle status choice: the [code] stored on the vehicle and the [label] shown.
 */
data class StatusOpt(
    val code: String,
    val label: String,
)
