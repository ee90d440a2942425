package com.drarolix.core.model

/**
 * Only component is required; severity, rulKm, confidence, healthNow and reason may be null.
 */
data class ObdRulDto(
    val component: String,
    val severity: String?,
    val rulKm: Long?,
    val confidence: Double?,
    val healthNow: Double?,
    val reason: String?,
)
