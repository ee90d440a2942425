/*
 * Carries an inspection's id, status, numeric risk score and level, and nullable createdAt text.
 */
package com.drarolix.core.model

data class InspectionDto(
    val id: String,
    val status: String,
    val riskScore: Double,
    val riskLevel: String,
    val createdAt: String?,
)
