/*
 * Serializable license record with Long seats and maxWorkspaces, where renewsAt may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class B2bLicenseDto(
    val seats: Long,
    val maxWorkspaces: Long,
    val status: String,
    val renewsAt: String?
)
