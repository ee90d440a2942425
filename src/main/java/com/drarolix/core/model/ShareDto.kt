package com.drarolix.core.model

data class ShareDto(
    val id: String,
    val token: String,
    val title: String,
    val createdAt: String?,
    val expiresAt: String?,
    val revokedAt: String?,
) {
    /**
     * Only revocation counts: a null, empty or whitespace-only revokedAt means active, and
     * expiresAt plays no part.
     */
    val active: Boolean get() = revokedAt.isNullOrBlank()
}
