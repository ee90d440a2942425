/*
 * Holds optional health readings for JSON; two fields map snake_case keys, and absent values
 * default to null.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ObdHealth(
    @SerialName("estimated_power_pct") val estimatedPowerPct: Double? = null,
    @SerialName("idle_stability")      val idleStability: Double? = null,
    val ltft: Double? = null,
    val stft: Double? = null,
)
