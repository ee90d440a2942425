/*
 * Serializable workspace invite with email, role and status; token and createdAt may be null.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceInviteDto(
    val id: String,
    val email: String,
    val role: String,
    val status: String,
    val token: String?,
    val createdAt: String?,
)
