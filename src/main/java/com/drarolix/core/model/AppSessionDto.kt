/*
 * Immutable session record with nullable ipHint and lastSeenAt, plus a current flag.
 */
package com.drarolix.core.model

data class AppSessionDto(
    val id: String,
    val platform: String,
    val deviceLabel: String,
    val ipHint: String?,
    val status: String,
    val lastSeenAt: String?,
    val current: Boolean
)
