/*
 * Holds one checklist entry: a name, a text status and an optional note.
 */
package com.drarolix.core.model

data class ReceiptChecklistItemDto(
    val name: String,
    val status: String,
    val note: String?
)
