/*
 * One garage vehicle's display values, held as ready strings; plate may be null.
 */
package com.drarolix.ui.showcase

data class GarageVehicle(
    val id: String,
    val initials: String,
    val label: String,
    val subtitle: String,
    val plate: String?,
    val fuelIsElectric: Boolean,
    val fuelLabel: String,
    val odometer: String,
    val added: String,
    val active: Boolean,
)
