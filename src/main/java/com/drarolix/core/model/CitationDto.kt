/*
 * Serializable citation in which label, title and snippet are all required non-null strings.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CitationDto(
    val label: String,
    val title: String,
    val snippet: String
)
