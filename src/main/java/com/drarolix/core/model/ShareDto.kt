package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareDto(
    val id: String,
    val token: String,
    val title: String,
    val createdAt: String?,
    val expiresAt: String?,
    val revokedAt: String?,
    // A cost-sharing collection: service kind, amount, public note, owner, status and progress 0..1.
    val serviceKind: String = "",
    val cost: String = "",
    val shareNote: String = "",
    val owner: String = "",
    val status: String = "open",
    val progress: Float = 0f,
    val comments: List<String> = emptyList(),
) {
    /**
     * Only revocation counts: a null, empty or whitespace-only revokedAt means active, and
     * expiresAt plays no part.
     */
    val active: Boolean get() = revokedAt.isNullOrBlank()
}
