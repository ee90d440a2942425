package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** Server side voice-transcription status. */
@Serializable
data class VoiceTranscriptDto(
    val id: String,
    val status: String,
    val text: String,
    val createdAt: String?,
    val durationSec: Int?,
    val mediaId: String? = null,
    val segments: List<WordTimingDto> = emptyList(),
)
