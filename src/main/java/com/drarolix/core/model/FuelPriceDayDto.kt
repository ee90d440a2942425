package com.drarolix.core.model

/**
 * The date stays an unparsed String, and each price key appears at most once.
 */
data class FuelPriceDayDto(val date: String, val prices: Map<String, Double>)
