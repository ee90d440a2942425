package com.drarolix.core.model

/**
 * Rates keyed by string against base; asOf may be null.
 */
data class CurrencyRatesDto(
    val base: String,
    val rates: Map<String, Double>,
    val asOf: String?
)
