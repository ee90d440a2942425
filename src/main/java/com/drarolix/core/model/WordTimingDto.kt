package com.drarolix.core.model

/**
 * Times are Doubles, and nothing here requires start to be at or before end.
 */
data class WordTimingDto(
    val word: String,
    val start: Double,
    val end: Double,
)
