package com.drarolix.core.model

/**
 * A consent record; grantedAt may be null while scopes is always non-null.
 */
data class ConsentDto(
    val id: String,
    val providerCode: String,
    val status: String,
    val scopes: List<String>,
    val grantedAt: String?
)
