package com.drarolix.ui.platform

/**
 * A file the user picked: its bytes, their SHA-256 hex digest, the MIME type and the filename.
 */
class PickedFile(
    val bytes: ByteArray,
    val sha256: String,
    val mime: String,
    val filename: String,
) {
    /** The MIME type, under the name the receipt flow reads. */
    val mimeType: String get() = mime

    /** "image", "pdf", "excel" (a spreadsheet) or "other", from [mime]. */
    val kind: String
        get() = when {
            mime.startsWith("image/") -> "image"
            mime == "application/pdf" -> "pdf"
            "excel" in mime || "spreadsheet" in mime -> "excel"
            else -> "other"
        }
}
