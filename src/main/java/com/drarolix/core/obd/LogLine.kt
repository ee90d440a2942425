package com.drarolix.core.obd

/** One line of the CAN-Tap console: [out] is true for what was sent, false for what was received. */
data class LogLine(
    val out: Boolean,
    val text: String,
)
