/*
 * Holds one inbound source's type, alias, address and status, all as required strings.
 */
package com.drarolix.core.model

data class InboundSourceDto(
    val id: String,
    val type: String,
    val alias: String,
    val address: String,
    val status: String,
)
