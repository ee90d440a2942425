package com.drarolix.core.obd

/** Emissions readiness — the I/M pre-flight check. */
data class Readiness(
    val milOn: Boolean,
    val dtcCount: Int,
    val monitors: List<MonitorStatus>,
)
