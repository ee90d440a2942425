package com.drarolix.core.obd

/** One Mercedes KWP live block as last read: request ([block]), record bytes as hex, optional decoded note. */
data class MercBlock(
    val block: String,
    val bytes: String,
    val note: String? = null,
)
