/*
 * Plain value holder for an event; only dueDate may be null.
 */
package com.drarolix.core.model

data class CalendarEventDto(
    val id: String,
    val title: String,
    val dueDate: String?,
    val type: String,
)
