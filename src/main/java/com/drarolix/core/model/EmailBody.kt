/*
 * Wraps one email string in a serializable single-field object.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailBody(val email: String)
