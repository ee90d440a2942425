package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * occurredAt and estimatedPowerHp are nullable; the component counts come with a full scan only.
 */
@Serializable
data class ObdEventFullDto(
    val id: String,
    val kind: String,
    val occurredAt: String?,
    val dtcCodes: List<DtcDto>,
    val estimatedPowerHp: Double?,
    val metrics: Map<String, String>,
    val componentsOk: Int? = null,
    val componentsWarn: Int? = null,
    val componentsError: Int? = null,
)
