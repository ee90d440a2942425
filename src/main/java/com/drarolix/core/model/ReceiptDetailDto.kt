/*
 * Holds one receipt's details as a value made of read-only properties: amount, currency, vendor,
 * verification state, linked media and vehicle ids, line items, and optional notes, warnings,
 * flags and audit data. It has no behaviour beyond the equality, hashing and copy that Kotlin
 * generates for data classes.
 */
package com.drarolix.core.model

/**
 * Only the first nine parameters must be supplied. The rest default to "unknown" for documentKind
 * and paymentStatus, true for isExpense, an empty list, or null, so an instance can be built from
 * partial data. Equality compares every property, including the lists.
 */
data class ReceiptDetailDto(
    val id: String,
    val vendor: String?,
    val total: Double,
    val currency: String,
    val date: String?,
    val verification: ReceiptVerification,
    val mediaId: String?,
    val vehicleId: String?,
    val lineItems: List<ReceiptLineItemDto>,
    val documentKind: String = "unknown",
    val paymentStatus: String = "unknown",
    val isExpense: Boolean = true,
    val summary: String? = null,
    val masterNotes: String? = null,
    val userNote: String? = null,
    val warrantyNote: String? = null,
    val receiptNumber: String? = null,
    val nextServiceDate: String? = null,
    val validUntil: String? = null,
    val warnings: List<String> = emptyList(),
    val recommendations: List<ReceiptRecommendationDto> = emptyList(),
    val checklist: List<ReceiptChecklistItemDto> = emptyList(),
    val flags: List<ReceiptFieldFlagDto> = emptyList(),
    val odometerKm: Long? = null,
    val vehicleHint: ReceiptVehicleHintDto? = null,
    val reviewZone: String? = null,
    val confidence: Double? = null,
    val possibleDuplicateOf: String? = null,
    val costScope: String? = null,
    val audit: InvoiceAuditDto? = null,
)
