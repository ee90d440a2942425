/*
 * Serializable wrapper whose insights list decodes to empty when the field is absent.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class InsightsResponse(
    val insights: List<Insight> = emptyList(),
)
