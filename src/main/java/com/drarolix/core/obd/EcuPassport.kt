package com.drarolix.core.obd

/**
 * The car's "passport": VIN, part number, hardware/software version, supplier.
 * Every field is optional and may be missing for a particular car.
 */
data class EcuPassport(
    val vin: String? = null,
    val partNumber: String? = null,
    val hardware: String? = null,
    val software: String? = null,
    val supplier: String? = null,
    val extra: List<String> = emptyList(),
)
