package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * Unlike DtcCode, severity may be null here instead of defaulting to info.
 */
@Serializable
data class DtcDto(
    val code: String,
    val description: String?,
    val severity: String?,
    /** "error" for a stored code, "pending" for a pending one. */
    val status: String = "",
    val system: String? = null,
) {
    val title: String? get() = description
}
