/*
 * Wraps one vehicle id for serialization.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName writes and reads the field as active_vehicle_id rather than activeVehicleId.
 */
@Serializable
data class SetActiveBody(
    @SerialName("active_vehicle_id") val activeVehicleId: String,
)
