/*
 * Carries one recommendation: a required description, with urgency and price estimate as optional
 * strings.
 */
package com.drarolix.core.model

data class ReceiptRecommendationDto(
    val description: String,
    val urgency: String?,
    val priceEstimate: String?,
)
