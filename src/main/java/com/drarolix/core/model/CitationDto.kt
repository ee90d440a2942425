package com.drarolix.core.model

/**
 * A citation entry; all three fields are required, non-null strings.
 */
data class CitationDto(
    val label: String,
    val title: String,
    val snippet: String
)
