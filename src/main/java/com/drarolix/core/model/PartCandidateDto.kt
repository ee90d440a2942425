/*
 * Holds one candidate part number with its brand, an optional source and a confidence score.
 */
package com.drarolix.core.model

data class PartCandidateDto(
    val partNumber: String,
    val brand: String,
    val source: String?,
    val confidence: Double,
)
