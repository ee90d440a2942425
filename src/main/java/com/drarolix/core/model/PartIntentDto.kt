/*
 * Holds an id and status, plus an optional listing id and a string amount, currency and creation
 * time.
 */
package com.drarolix.core.model

data class PartIntentDto(
    val id: String,
    val listingId: String?,
    val status: String,
    val amount: String?,
    val currency: String?,
    val createdAt: String?,
)
