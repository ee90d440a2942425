/*
 * Plain value holder for a brand; only modelCount may be null.
 */
package com.drarolix.core.model

data class CatalogBrandDto(
    val id: String,
    val name: String,
    val modelCount: Int?,
)
