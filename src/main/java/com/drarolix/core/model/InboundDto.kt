/*
 * Holds one inbound item's text and status; source and creation time may be null.
 */
package com.drarolix.core.model

data class InboundDto(
    val id: String,
    val subject: String,
    val preview: String,
    val source: String?,
    val createdAt: String?,
    val status: String,
)
