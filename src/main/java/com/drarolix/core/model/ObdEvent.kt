/*
 * Models a serializable diagnostic event whose snake_case JSON keys map to camelCase properties,
 * with getters that choose between alternative timestamp and health fields.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A diagnostic event.
 * `event_kind` defaults to `"dtc_scan"`.
 */
@Serializable
data class ObdEvent(
    val id: String = "",
    @SerialName("event_kind") val eventKind: String = "dtc_scan",
    val source: String? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("odometer_km") val odometerKm: Long? = null,
    @SerialName("detected_protocol") val detectedProtocol: String? = null,
    @SerialName("dtc_codes") val dtcCodes: List<DtcCode> = emptyList(),
    @SerialName("health_metrics") val healthMetrics: ObdHealth? = null,
    @SerialName("sensor_snapshot") val sensorSnapshot: ObdHealth? = null,
) {
    /**
     * Prefers occurredAt and falls back to createdAt, so it is null only when both are absent.
     */
    val at: String? get() = occurredAt ?: createdAt
    /**
     * Never null: an event carrying only sensor_snapshot yields that snapshot, and one carrying
     * neither gets a freshly constructed default ObdHealth.
     */
    val health: ObdHealth get() = healthMetrics ?: sensorSnapshot ?: ObdHealth()
}
