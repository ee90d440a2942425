/*
 * Describes one receipt line; qty, unitPrice and total are nullable strings here, unlike the
 * Double total in ReceiptDto.
 */
package com.drarolix.core.model

data class ReceiptLineItemDto(
    val id: String,
    val description: String,
    val qty: String?,
    val unitPrice: String?,
    val total: String?,
    val lineType: String,
    val currency: String?,
    val workCategory: String? = null,
)
