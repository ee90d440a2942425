/*
 * Carries one service log entry through kotlinx serialization.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceLogDto(
    val id: String,
    val title: String,
    val date: String?,
    val odometerKm: Long?,
    val cost: Double?,
    val currency: String,
) {
    /**
     * This is a getter-only alias of date with no backing field, so it is left out of
     * serialization.
     */
    val performedAt: String? get() = date
}
