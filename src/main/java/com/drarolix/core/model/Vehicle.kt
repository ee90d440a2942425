/*
 * Serializable vehicle record mapped from snake_case JSON keys, with derived display label and
 * status helpers computed on each read.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class Vehicle(
    val id: String = "",
    val make: String? = null,
    val model: String? = null,
    val year: Int? = null,
    @SerialName("license_plate") val plate: String? = null,
    val vin: String? = null,
    val nickname: String? = null,
    val generation: String? = null,
    val color: String? = null,
    @SerialName("fuel_type") val fuelType: String? = null,
    @SerialName("odometer_km") val odometerKm: Long? = null,
    val status: String? = null,
    @SerialName("vehicle_metadata") val metadata: JsonObject? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * A non-blank nickname wins; otherwise non-null make and model are joined by a space (make
     * "Lada", model null gives "Lada"), and "Авто" is used when both are null.
     */
    val label: String
        get() = nickname?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(make, model).joinToString(" ").ifBlank { "Авто" }

    /**
     * Exact, case-sensitive match, so "Electric" yields false.
     */
    val isElectric: Boolean get() = fuelType == "electric"

    /** Status from the field or from metadata["status"]; defaults to "active". */
    val statusValue: String
        get() = status?.takeIf { it.isNotBlank() }
            ?: (metadata?.get("status") as? JsonPrimitive)?.contentOrNull
            ?: "active"

    /**
     * Because statusValue falls back to "active", a vehicle with no status anywhere counts as
     * active.
     */
    fun isActiveStatus(): Boolean = statusValue == "active"
}
