package com.drarolix.core.obd

/**
 * Людське пояснення одного сигналу: без жаргону OBD/CAN, коротко і живо.
 */
data class SignalInfo(
    val whatIsIt: String,           // що міряється
    val typicalRange: String,       // нормальні межі
    val whyItMatters: String,       // навіщо водію
    val whenIssue: String,          // що означає відхилення
    val relatedPids: List<PidKind>, // пов'язані сигнали
)
