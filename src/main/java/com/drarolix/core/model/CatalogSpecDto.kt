package com.drarolix.core.model

/** Спецификация варианта каталога. */
data class CatalogSpecDto(
    val id: String,
    val variantName: String?,
    val years: String?,
    val fuelType: String?,
    val powerHp: Long?,
    val displacementCm3: Long?,
    val gearbox: String?,
    val drivetrain: String?,
    val accel: Double?,
    val maxSpeedKmh: Long?,
    val fuelCombined: Double?,
)
