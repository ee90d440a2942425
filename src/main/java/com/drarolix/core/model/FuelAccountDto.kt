/*
 * Serializable fuel account record: id, provider code, status, auth method and whether credentials
 * exist.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FuelAccountDto(
    val id: String,
    val providerCode: String,
    val status: String,
    val authMethod: String,
    val hasCredentials: Boolean,
)
