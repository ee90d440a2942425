/*
 * Result for a query: a status, name, part number, brand and confidence, an optional partNumberId,
 * and a list of PartCandidateDto entries.
 */
package com.drarolix.core.model

data class PartResolutionDto(
    val query: String,
    val status: String,
    val name: String,
    val partNumber: String,
    val brand: String,
    val confidence: Double,
    val partNumberId: String?,
    val candidates: List<PartCandidateDto>,
)
