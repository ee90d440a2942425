/*
 * Records a status and reason for one named receipt field, as strings.
 */
package com.drarolix.core.model

data class ReceiptFieldFlagDto(
    val field: String,
    val status: String,
    val reason: String,
)
