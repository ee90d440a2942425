/*
 * Groups decoded totals, buckets and categories; any list absent from JSON decodes as empty.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SpendingSummary(
    val totals: List<SpendTotal> = emptyList(),
    val buckets: List<SpendBucket> = emptyList(),
    val categories: List<SpendCategory> = emptyList(),
)
