/*
 * Pairs a metric name with its used amount and its limit.
 */
package com.drarolix.core.model

data class UsageEntryDto(
    val metric: String,
    val used: Long,
    val limit: Long,
)
