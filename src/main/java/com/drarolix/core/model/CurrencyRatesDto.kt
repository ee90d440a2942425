/*
 * Serializable map of Double rates under string keys with base; asOf may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrencyRatesDto(
    val base: String,
    val rates: Map<String, Double>,
    val asOf: String?
)
