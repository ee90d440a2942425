/*
 * Holds a checkout response and can turn its API URL and form fields into an HTML page that posts
 * the form itself on load. escapeAttr entity-encodes the URL, each field name and each value
 * before they go into double-quoted attributes.
 */
package com.drarolix.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CheckoutResultDto(
    val checkoutUrl: String?,
    val apiUrl: String?,
    val fields: JsonObject?,
    val orderReference: String?
) {
    /**
     * Builds an HTML page whose form posts [fields] to [apiUrl] as soon as it loads.
     * Returns null when either [apiUrl] or [fields] is missing.
     */
    fun autoSubmitHtml(): String? {
        val url = apiUrl ?: return null
        val f = fields ?: return null
        val sb = StringBuilder()
        sb.append("<!doctype html><html><body onload=\"document.forms[0].submit()\">")
        sb.append("<form method=\"post\" action=\"").append(escapeAttr(url)).append("\" accept-charset=\"utf-8\">")
        for ((k, v) in f) {
            // Primitives give unquoted content, so the JSON string "x" becomes x and JsonNull
            // becomes null; arrays and objects fall back to their JSON text, e.g. {"a":1}.
            val value = (v as? JsonPrimitive)?.content ?: v.toString()
            sb.append("<input type=\"hidden\" name=\"").append(escapeAttr(k))
                .append("\" value=\"").append(escapeAttr(value)).append("\"/>")
        }
        // This text stays on screen until the onload submit navigates away.
        sb.append("</form><p>Перенаправляємо на оплату…</p></body></html>")
        return sb.toString()
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities, e.g. a&b"c becomes
     * a&amp;b&quot;c; other characters pass through unchanged.
     */
    private fun escapeAttr(s: String): String {
        val out = StringBuilder(s.length)
        for (c in s) {
            when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
