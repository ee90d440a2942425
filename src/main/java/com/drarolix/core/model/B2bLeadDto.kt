/*
 * Serializable lead record with a Double matchScore, where category, createdAt and adLabel may be
 * null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class B2bLeadDto(
    val id: String,
    val trigger: String,
    val category: String?,
    val status: String,
    val matchScore: Double,
    val createdAt: String?,
    val adLabel: String?
)
