/*
 * Serializable registration payload; fullName is written under the key full_name, and the other
 * properties keep their names.
 */
package com.drarolix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterBody(val email: String, val password: String, @SerialName("full_name") val fullName: String)
