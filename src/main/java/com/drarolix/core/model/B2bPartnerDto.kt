/*
 * Holds one partner record for kotlinx.serialization; the four numeric fields default to zero when
 * absent from input.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class B2bPartnerDto(
    val id: String,
    val name: String,
    val kycStatus: String,
    val trustTier: String,
    val priceBand: String?,
    val city: String?,
    val avgRating: Double = 0.0,
    val weight: Int = 0,
    val deliveryPercent: Int = 0,
    val requestsCount: Int = 0,
)
