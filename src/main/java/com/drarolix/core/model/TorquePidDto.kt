package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** Eine Spaltenaggregation: min/avg/max statt Zeilen. */
@Serializable
data class TorquePidDto(
    val name: String,
    val min: Double,
    val max: Double,
    val avg: Double,
)
