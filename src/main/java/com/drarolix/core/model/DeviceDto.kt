package com.drarolix.core.model

/**
 * appVersion and lastSeenAt may be null; lastSeenAt stays unparsed text.
 */
data class DeviceDto(
    val id: String,
    val platform: String,
    val provider: String,
    val label: String,
    val appVersion: String?,
    val lastSeenAt: String?,
)
