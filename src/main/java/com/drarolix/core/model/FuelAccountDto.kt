package com.drarolix.core.model

/**
 * Carries only a hasCredentials flag, never the credential values themselves.
 */
data class FuelAccountDto(
    val id: String,
    val providerCode: String,
    val status: String,
    val authMethod: String,
    val hasCredentials: Boolean,
)
