package com.drarolix.core.net

import com.drarolix.core.model.CatalogBrandDto
import com.drarolix.core.model.CatalogModelDto
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Maps catalog JSON to DTOs. Paths: /catalog/brands and /catalog/brands/{brandId}/models.
 * A brand needs `id` and `name`; a model needs `id` and `name` and may carry `years`.
 * Missing, null or blank required keys yield null instead of a DTO.
 */
object CatalogJson {

    const val BRANDS = "/catalog/brands"

    fun modelsPath(brandId: String): String = "/catalog/brands/$brandId/models"

    fun brand(json: JsonObject): CatalogBrandDto? {
        val id = json.text("id") ?: return null
        val name = json.text("name") ?: return null
        return CatalogBrandDto(id = id, name = name, modelCount = null)
    }

    fun model(json: JsonObject): CatalogModelDto? {
        val id = json.text("id") ?: return null
        val name = json.text("name") ?: return null
        // A missing or blank years leaves the field null but still yields the model.
        return CatalogModelDto(id = id, name = name, subtitle = json.text("years"))
    }

    /**
     * Objects, arrays, JSON null and blank text all count as absent; a number such as 2019 comes
     * back as its text "2019".
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.takeIf { it.isNotBlank() }
}
