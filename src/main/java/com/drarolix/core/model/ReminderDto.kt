/*
 * Describes one reminder linked to an event by eventId, with an optional scheduled time and an
 * on/off flag.
 */
package com.drarolix.core.model

data class ReminderDto(
    val id: String,
    val eventId: String,
    val channel: String,
    val scheduledAt: String?,
    val enabled: Boolean,
)
