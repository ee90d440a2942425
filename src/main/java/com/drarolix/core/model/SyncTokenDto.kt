package com.drarolix.core.model

// ── Sync ──────────────────────────────────────────────────────────────────────

data class SyncTokenDto(
    val token: String,
    val expiresAt: String?,
    val endpoint: String?,
)
