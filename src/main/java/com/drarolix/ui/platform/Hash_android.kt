package com.drarolix.ui.platform

import java.security.MessageDigest

/** SHA-256 of [bytes] as lowercase hex, via the platform MessageDigest. */
fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Masking maps byte -1 to 255 ("ff"); padding turns 10 into "0a".
    return digest.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
}
