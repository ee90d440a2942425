package com.drarolix.core.model

/**
 * Partner record; status and tier are plain strings, price band and city optional.
 */
data class B2bPartnerDto(
    val id: String,
    val name: String,
    val kycStatus: String,
    val trustTier: String,
    val priceBand: String?,
    val city: String?,
)
