package com.drarolix.core.model

/** Eine Spaltenaggregation: min/avg/max statt Zeilen. */
data class TorquePidDto(
    val name: String,
    val min: Double,
    val max: Double,
    val avg: Double,
)
