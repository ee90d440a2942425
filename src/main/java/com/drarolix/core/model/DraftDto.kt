/*
 * Serializable draft record that keeps its payload as an untyped JSON object, possibly null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DraftDto(
    val kind: String,
    val key: String,
    val label: String,
    val updatedAt: String?,
    val payload: JsonObject?,
)
