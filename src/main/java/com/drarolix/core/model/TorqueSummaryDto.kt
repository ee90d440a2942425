package com.drarolix.core.model

/** Zusammenfassung eines Torque-Logs: Zeilenzahl, Dauer und PID-Aggregate. */
data class TorqueSummaryDto(
    val rows: Long,
    val durationMinutes: Double,
    val pids: List<TorquePidDto>,
)
