/*
 * Holds five nullable vehicle fields and, unlike the other models, is not serializable.
 */
package com.drarolix.core.model

data class DocScanDto(
    val vin: String?,
    val plate: String?,
    val make: String?,
    val model: String?,
    val year: String?,
)
