/*
 * Serializable record pairing one word with its start and end times.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WordTimingDto(
    val word: String,
    val start: Double,
    val end: Double,
)
