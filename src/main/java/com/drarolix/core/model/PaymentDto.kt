/*
 * Carries one payment record as plain values; amount stays text, and both timestamps may be null.
 */
package com.drarolix.core.model

data class PaymentDto(
    val id: String,
    val orderReference: String,
    val provider: String,
    val status: String,
    val amount: String,
    val currencyCode: String,
    val productName: String,
    val paidAt: String?,
    val createdAt: String?
)
