/*
 * Garage screen states: loading, ready with vehicles, or error with optional message.
 */
package com.drarolix.ui.showcase

sealed interface GarageStage {
    data object Loading : GarageStage
    data class Ready(val cars: List<GarageVehicle>) : GarageStage
    data class Error(val message: String?) : GarageStage
}
