/*
 * Holds nullable previous and observed km readings, their drop, and a severity string.
 */
package com.drarolix.core.model

data class InspectionAnomalyDto(
    val previousKm: Long?,
    val observedKm: Long?,
    val dropKm: Long?,
    val severity: String,
)
