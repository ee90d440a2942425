package com.drarolix.core.model

import kotlinx.serialization.Serializable

/** Zusammenfassung eines Torque-Logs: Zeilenzahl, Dauer und PID-Aggregate. */
@Serializable
data class TorqueSummaryDto(
    val rows: Long,
    val durationMinutes: Double,
    val pids: List<TorquePidDto>,
    // The exam card of an imported log: score /100, sessions split by pauses, RPM and acceleration.
    val overallScore: Int = 0,
    val totalSessions: Int = 0,
    val totalContacts: Int = 0,
    val avgSessionDurationMin: Double = 0.0,
    val rpmAverage: Double = 0.0,
    val rpmPeak: Double = 0.0,
    val accelRating: String = "",
)
