/*
 * Carries an audit status and its findings; review reasons and overcharge totals default to empty
 * when not given.
 */
package com.drarolix.core.model

data class InvoiceAuditDto(
    val status: String,
    val findings: List<AuditFindingDto>,
    val reviewReasons: List<String> = emptyList(),
    val overchargeTotals: Map<String, Double> = emptyMap(),
)
