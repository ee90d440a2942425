/*
 * Holds the fields of one vin decode result as a kotlinx.serialization data class, so it can be
 * read from or written to a serialized form such as JSON, with multi-word properties mapped to
 * snake_case keys through @SerialName.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so input that lacks any key still decodes and
 * leaves that property null.
 */
@Serializable
data class VinDecode(
    val vin: String? = null,
    val make: String? = null,
    val model: String? = null,
    @SerialName("model_year") val modelYear: Int? = null,
    @SerialName("body_class") val bodyClass: String? = null,
    @SerialName("fuel_type") val fuelType: String? = null,
    val transmission: String? = null,
    @SerialName("engine_code") val engineCode: String? = null,
    val drivetrain: String? = null,
    val color: String? = null,
    @SerialName("displacement_l") val displacementL: Double? = null,
    @SerialName("catalog_brand_id") val catalogBrandId: Int? = null,
    @SerialName("catalog_model_id") val catalogModelId: Int? = null,
    @SerialName("catalog_generation_id") val catalogGenerationId: Int? = null,
    @SerialName("catalog_specification_id") val catalogSpecificationId: Int? = null,
    @SerialName("catalog_variant_name") val catalogVariantName: String? = null,
    @SerialName("engine_power_hp") val enginePowerHp: Int? = null,
    val source: String? = null,
)
