/*
 * Describes an integration by key and category, with a flag for whether it is available.
 */
package com.drarolix.core.model

data class IntegrationDto(
    val key: String,
    val category: String,
    val available: Boolean,
)
