package com.drarolix.core.model

/** One generation in the catalog feed. */
data class CatalogFeedItemDto(
    val generationId: Long,
    val brandName: String,
    val modelName: String,
    val generationName: String,
    val years: String?,
    val bodyType: String?,
    val views: Long,
    val commentCount: Long,
    val likeCount: Long,
    val dreamCount: Long,
)
