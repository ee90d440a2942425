package com.drarolix.core.obd

/** One line of the adapter console: [out] = sent to the adapter, otherwise received from it. */
data class LogLine(val out: Boolean, val text: String)
