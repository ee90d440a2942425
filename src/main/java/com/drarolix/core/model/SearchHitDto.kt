/*
 * Holds one search result as a kotlinx-serialization data class.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * Because content, mediaId and documentId have defaults, input that leaves them out still decodes.
 */
@Serializable
data class SearchHitDto(
    val title: String,
    val snippet: String,
    val kind: String,
    val score: Double,
    val content: String = "",
    val mediaId: String? = null,
    val documentId: String? = null,
)
