/*
 * Serializable code entry; every field has a default, so absent keys still decode.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DtcCode(
    val code: String = "",
    val severity: String = "info",
    val description: String? = null,
    val desc: String? = null,
    val category: String? = null,
) {
    /**
     * Uses description, then desc, then the bare code.
     */
    val text: String get() = description ?: desc ?: code
}
