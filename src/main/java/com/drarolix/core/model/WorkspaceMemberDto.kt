/*
 * Serializable member record giving a user's role; createdAt may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceMemberDto(
    val id: String,
    val userId: String,
    val role: String,
    val createdAt: String?,
)
