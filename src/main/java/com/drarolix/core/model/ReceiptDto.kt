/*
 * Holds one receipt as an immutable value: a Double total with its currency, a verification
 * result, and nullable or defaulted fields for kind, duplicate links, vehicle, media and line
 * texts.
 */
package com.drarolix.core.model

/**
 * Only the first six parameters have no default.
 */
data class ReceiptDto(
    val id: String,
    val vendor: String?,
    val total: Double,
    val currency: String,
    val date: String?,
    val verification: ReceiptVerification,
    val documentKind: String = "unknown",
    val summary: String? = null,
    val isExpense: Boolean = true,
    val reviewZone: String? = null,
    val possibleDuplicateOf: String? = null,
    val costScope: String? = null,
    val vehicleHint: ReceiptVehicleHintDto? = null,
    val vehicleId: String? = null,
    val mediaId: String? = null,
    val lineDescriptions: List<String> = emptyList(),
    val duplicate: String? = null,
    val duplicateOf: String? = null,
    val createdAt: String? = null,
)
