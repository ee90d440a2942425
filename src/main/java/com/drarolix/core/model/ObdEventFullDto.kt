package com.drarolix.core.model

/**
 * Not serializable, unlike ObdHealth; occurredAt and estimatedPowerHp are nullable.
 */
data class ObdEventFullDto(
    val id: String,
    val kind: String,
    val occurredAt: String?,
    val dtcCodes: List<DtcDto>,
    val estimatedPowerHp: Double?,
    val metrics: Map<String, String>,
)
