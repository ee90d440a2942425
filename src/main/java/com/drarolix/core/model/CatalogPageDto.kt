/*
 * Immutable data class holding one catalog generation's page data: identifiers and names, nullable
 * descriptive texts, count fields, a list of facts and two boolean flags.
 */
package com.drarolix.core.model

data class CatalogPageDto(
    val generationId: Long,
    val generationName: String,
    val years: String?,
    val bodyType: String?,
    val brandName: String,
    val modelName: String,
    val views: Long,
    val commentCount: Long,
    val likeCount: Long,
    val dreamCount: Long,
    val aiSummary: String?,
    val funFacts: List<String>,
    val priceEstimate: String?,
    val membersCount: Long,
    val myLike: Boolean,
    val myDream: Boolean,
)
