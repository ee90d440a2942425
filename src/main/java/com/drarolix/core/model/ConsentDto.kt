/*
 * Serializable consent record; the scopes list is required, while grantedAt may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ConsentDto(
    val id: String,
    val providerCode: String,
    val status: String,
    val scopes: List<String>,
    val grantedAt: String?
)
