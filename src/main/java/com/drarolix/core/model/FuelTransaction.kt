/*
 * Holds one serialized fuel or charging purchase whose numbers arrive as text, and derives parsed
 * values, a fallback unit price and a default currency.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FuelTransaction(
    val id: String = "",
    @SerialName("fuel_or_energy_type") val fuelType: String? = null,
    val unit: String? = null,
    val quantity: String? = null,
    @SerialName("total_amount") val totalAmount: String? = null,
    @SerialName("currency_code") val currencyCode: String? = null,
    @SerialName("unit_price") val unitPrice: String? = null,
    @SerialName("odometer_km") val odometerKm: Long? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("station_name") val stationName: String? = null,
    @SerialName("network_name") val networkName: String? = null,
) {
    /**
     * Null or non-numeric text yields 0.0 instead of failing.
     */
    val qty: Double get() = quantity?.toDoubleOrNull() ?: 0.0
    val total: Double get() = totalAmount?.toDoubleOrNull() ?: 0.0
    /**
     * A stored price counts only if it parses above zero; otherwise total divided by quantity is
     * used (500 over 10 gives 50), or 0.0 when quantity is 0.
     */
    val price: Double get() = unitPrice?.toDoubleOrNull()?.takeIf { it > 0 } ?: (if (qty > 0) total / qty else 0.0)
    val currency: String get() = currencyCode ?: "UAH"
    /**
     * Either marker alone suffices; matching is case-sensitive.
     */
    val isEnergy: Boolean get() = unit == "kwh" || fuelType == "electric"
}
