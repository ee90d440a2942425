/*
 * Holds the signed-in user as the server serializes it, with defaults for missing fields.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user; the name shown falls back to the email when no full name is set. */
@Serializable
data class CurrentUser(
    val id: String = "",
    val email: String = "",
    @SerialName("full_name") val fullName: String? = null,
) {
    /**
     * A blank or whitespace-only fullName counts as unset, so a name of "  " shows the email, just
     * as null does.
     */
    val displayName: String get() = fullName?.takeIf { it.isNotBlank() } ?: email
}
