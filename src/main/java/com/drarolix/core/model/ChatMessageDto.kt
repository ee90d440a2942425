/*
 * Serializable chat message whose citations list defaults to empty when absent.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageDto(
    val id: String,
    val role: String,
    val content: String,
    val citations: List<CitationDto> = emptyList()
)
