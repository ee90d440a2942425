package com.drarolix.core.model

/**
 * createdAt may be null; role is a free-form String with no check here.
 */
data class WorkspaceMemberDto(
    val id: String,
    val userId: String,
    val role: String,
    val createdAt: String?,
)
