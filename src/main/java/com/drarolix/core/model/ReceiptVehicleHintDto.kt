/*
 * Groups four optional vehicle details; any of them, including the Long odometer reading, may be
 * null.
 */
package com.drarolix.core.model

data class ReceiptVehicleHintDto(
    val vin: String?,
    val plate: String?,
    val makeModel: String?,
    val odometerKm: Long?,
)
