package com.drarolix.core.obd

/** One emissions readiness monitor: its name and whether its self-test has completed. */
data class MonitorStatus(
    val name: String,
    val ready: Boolean,
)
