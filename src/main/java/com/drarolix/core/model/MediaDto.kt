package com.drarolix.core.model

import kotlinx.serialization.Serializable

/**
 * A stored media item. `viewUrl` is the preview path.
 */
@Serializable
data class MediaDto(
    val id: String,
    val filename: String,
    val mimeType: String,
    val viewUrl: String?,
    val createdAt: String?,
    val favorite: Boolean = false,
    val category: String = "other",
    val caption: String? = null,
    val folders: List<String> = emptyList(),
    val sizeBytes: Long = 0,
    /** Stored path of the file, which a replacing upload overwrites. */
    val relPath: String? = null,
    /** Processing state of the stored file; "ready" once it can be shown. */
    val status: String? = null,
) {
    val name: String get() = filename

    /** "image" | "video" | "audio" | "document", chosen by MIME type prefix. */
    val kind: String
        get() = when {
            // The case-sensitive prefix check ignores the subtype, so "image/png" is an image, but
            // "IMAGE/PNG" or an empty type becomes document.
            mimeType.startsWith("image") -> "image"
            mimeType.startsWith("video") -> "video"
            mimeType.startsWith("audio") -> "audio"
            else -> "document"
        }
}
