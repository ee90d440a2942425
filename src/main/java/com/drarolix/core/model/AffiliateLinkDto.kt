/*
 * Immutable value pairing a part number id with an optional vendor and url.
 */
package com.drarolix.core.model

data class AffiliateLinkDto(
    val partNumberId: String,
    val vendor: String?,
    val url: String?
)
