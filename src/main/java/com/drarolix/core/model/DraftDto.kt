package com.drarolix.core.model

import kotlinx.serialization.json.JsonObject

/**
 * payload is raw JSON, kept unparsed, and may be null.
 */
data class DraftDto(
    val kind: String,
    val key: String,
    val label: String,
    val updatedAt: String?,
    val payload: JsonObject?,
)
