/*
 * Pairs an issue label with its severity string, both required.
 */
package com.drarolix.core.model

data class InspectionIssueDto(
    val label: String,
    val severity: String,
)
