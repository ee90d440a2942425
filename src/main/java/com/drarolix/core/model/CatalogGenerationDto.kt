/*
 * Plain value holder for a generation; years and bodyType may be null.
 */
package com.drarolix.core.model

data class CatalogGenerationDto(
    val id: String,
    val name: String,
    val years: String?,
    val bodyType: String?,
)
