package com.drarolix.ui.platform

/**
 * A file the user picked: its bytes, their SHA-256 hex digest, the MIME type and the filename.
 */
class PickedFile(
    val bytes: ByteArray,
    val sha256: String,
    val mime: String,
    val filename: String,
)
