/*
 * Serializable chat summary; updatedAt has no default, while model and persona default to null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSummaryDto(
    val id: String,
    val title: String,
    val updatedAt: String?,
    val model: String? = null,
    val persona: String? = null
)
