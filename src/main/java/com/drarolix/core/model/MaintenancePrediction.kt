/*
 * Models one maintenance forecast decoded from snake_case JSON keys, and works out whether any
 * service record exists.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode; noRecord is getter-only, so it is not serialized, and
 * hasHistory set to true yields false even when both distances are null.
 */
@Serializable
data class MaintenancePrediction(
    val category: String = "oil",
    val status: String = "ok",
    @SerialName("has_history") val hasHistory: Boolean? = null,
    @SerialName("due_odometer_km") val dueOdometerKm: Long? = null,
    @SerialName("remaining_km") val remainingKm: Long? = null,
    @SerialName("remaining_days") val remainingDays: Int? = null,
    @SerialName("last_service_odometer_km") val lastServiceOdometerKm: Long? = null,
    @SerialName("last_service_date") val lastServiceDate: String? = null,
    @SerialName("due_date") val dueDate: String? = null
) {
    // Without an explicit history flag, a missing due odometer and remaining distance means no record.
    val noRecord: Boolean
        get() = hasHistory?.not() ?: (dueOdometerKm == null && remainingKm == null)
}
