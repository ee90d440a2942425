package com.drarolix.core.model

/**
 * Unlike DtcCode, severity may be null here instead of defaulting to info.
 */
data class DtcDto(
    val code: String,
    val description: String?,
    val severity: String?,
)
