/*
 * Serializable per-component estimate whose severity, distance, confidence, health and reason may
 * each be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * Because etaDays has a default, input without that field decodes it as null; healthPercent counts
 * a null healthNow as 0.0, and a healthNow of 0.42 gives 42.0.
 */
@Serializable
data class ObdRulDto(
    val component: String,
    val severity: String?,
    val rulKm: Long?,
    val confidence: Double?,
    val healthNow: Double?,
    val reason: String?,
    val etaDays: Int? = null,
) {
    /** healthNow (0..1) as a percentage. */
    val healthPercent: Double get() = (healthNow ?: 0.0) * 100
}
