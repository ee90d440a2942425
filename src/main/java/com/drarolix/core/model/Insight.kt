/*
 * Serializable insight whose fields all have defaults, so JSON missing any of them still decodes.
 */
package com.drarolix.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class Insight(
    val kind: String = "",
    val severity: String = "info",
    val params: JsonObject = JsonObject(emptyMap()),
    val url: String = "",
) {
    /**
     * Gives null for a missing key or JSON null; an object or array value makes jsonPrimitive
     * throw.
     */
    fun paramString(key: String): String? =
        params[key]?.jsonPrimitive?.contentOrNull
}
