/*
 * Bundles optional receipt field values, each null by default, plus a separate flag for clearing
 * the user note.
 */
package com.drarolix.core.model

/**
 * Callers set only the fields they pass by name; ReceiptPatch() carries no values at all.
 */
data class ReceiptPatch(
    val vendorName: String? = null,
    val receiptDate: String? = null,
    val totalAmount: String? = null,
    val currencyCode: String? = null,
    val verification: ReceiptVerification? = null,
    val vehicleId: String? = null,
    val userNote: String? = null,
    val clearUserNote: Boolean = false,
    val costScope: String? = null,
)
