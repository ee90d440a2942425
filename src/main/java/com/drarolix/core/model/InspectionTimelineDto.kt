/*
 * One timeline entry: kind and label, with nullable km value and date string.
 */
package com.drarolix.core.model

data class InspectionTimelineDto(
    val km: Long?,
    val kind: String,
    val label: String,
    val date: String?,
)
