/*
 * Serializable prices for one date, each a Double keyed by string.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FuelPriceDayDto(val date: String, val prices: Map<String, Double>)
