package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** A single notification. */
@Serializable
data class NotificationDto(
    val id: String,
    val title: String,
    val body: String,
    val status: String,
    val createdAt: String?,
    val kind: String?,
) {
    val unread: Boolean get() = status == "unread"
}
