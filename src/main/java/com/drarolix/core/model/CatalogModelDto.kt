/*
 * Plain value holder for a model; only subtitle may be null.
 */
package com.drarolix.core.model

data class CatalogModelDto(
    val id: String,
    val name: String,
    val subtitle: String?,
)
