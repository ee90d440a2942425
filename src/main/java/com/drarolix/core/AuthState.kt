package com.drarolix.core

import com.drarolix.core.model.CurrentUser

/**
 * Authentication state for the whole app, published by [GcSession] as a
 * `StateFlow`.
 */
data class AuthState(
    val authenticated: Boolean = false,
    val user: CurrentUser? = null,
    val workspaceId: String? = null,
    val role: String = "owner",
)
