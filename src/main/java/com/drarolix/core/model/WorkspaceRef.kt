/*
 * Serializable workspace reference whose defaults let decoding succeed when keys are missing.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key active_vehicle_id fills activeVehicleId.
 */
@Serializable
data class WorkspaceRef(
    val id: String = "",
    val name: String? = null,
    @SerialName("active_vehicle_id") val activeVehicleId: String? = null,
)
