package com.drarolix.core.model

data class WorkspaceInviteDto(
    val id: String,
    val email: String,
    val role: String,
    val status: String,
    val token: String?,
    val createdAt: String?,
)
