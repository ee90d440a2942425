package com.drarolix.core.model

/** A single notification. */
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
