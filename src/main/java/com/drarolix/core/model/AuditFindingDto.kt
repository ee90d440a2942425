/*
 * Immutable audit finding holding charged amounts and hours beside normative maximums, with all
 * money and hour values kept as nullable strings rather than numbers.
 */
package com.drarolix.core.model

/**
 * Arguments defaults to an empty list, so callers may omit it.
 */
data class AuditFindingDto(
    val operationCode: String,
    val operationCategory: String?,
    val severity: String?,
    val currency: String?,
    val chargedAmount: String?,
    val normativeMaxAmount: String?,
    val priceDelta: String?,
    val chargedHours: String?,
    val normativeMaxHours: String?,
    val sourceName: String?,
    val sourceVersion: String?,
    val evidence: String?,
    val arguments: List<String> = emptyList()
)
