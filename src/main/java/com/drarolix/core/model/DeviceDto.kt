/*
 * Serializable device record; only app version and last-seen time may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: String,
    val platform: String,
    val provider: String,
    val label: String,
    val appVersion: String?,
    val lastSeenAt: String?,
)
