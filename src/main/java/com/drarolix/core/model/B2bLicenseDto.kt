package com.drarolix.core.model

/**
 * seats and maxWorkspaces are Long counts; renewsAt may be null.
 */
data class B2bLicenseDto(
    val seats: Long,
    val maxWorkspaces: Long,
    val status: String,
    val renewsAt: String?
)
