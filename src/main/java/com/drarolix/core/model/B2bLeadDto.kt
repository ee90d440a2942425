package com.drarolix.core.model

/**
 * matchScore is a required Double; createdAt is an unparsed, nullable string.
 */
data class B2bLeadDto(
    val id: String,
    val trigger: String,
    val category: String?,
    val status: String,
    val matchScore: Double,
    val createdAt: String?,
    val adLabel: String?
)
