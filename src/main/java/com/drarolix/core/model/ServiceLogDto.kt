package com.drarolix.core.model

/**
 * Date, odometer and cost may be null, but currency is always required, even without a cost.
 */
data class ServiceLogDto(
    val id: String,
    val title: String,
    val date: String?,
    val odometerKm: Long?,
    val cost: Double?,
    val currency: String,
)
