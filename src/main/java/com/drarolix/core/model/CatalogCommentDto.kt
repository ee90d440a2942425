package com.drarolix.core.model

/**
 * Catalog comment; upvotes is a Long total and createdAt may be null.
 */
data class CatalogCommentDto(
    val id: String,
    val authorName: String,
    val content: String,
    val upvotes: Long,
    val myVote: Boolean,
    /** True if the current user wrote this comment. */
    val mine: Boolean,
    /** When the comment was posted, or null. */
    val createdAt: String?,
)
