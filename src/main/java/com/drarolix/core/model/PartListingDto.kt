/*
 * Describes one listing by its name, condition, numeric price and currency, with an optional part
 * number, brand and seller.
 */
package com.drarolix.core.model

data class PartListingDto(
    val id: String,
    val name: String,
    val partNumber: String?,
    val brand: String?,
    val condition: String,
    val price: Double,
    val currency: String,
    val seller: String?,
)
