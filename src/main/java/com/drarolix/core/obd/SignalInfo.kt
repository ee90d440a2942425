package com.drarolix.core.obd

/**
 * Людське пояснення одного сигналу: без жаргону OBD/CAN, коротко і живо.
 */
data class SignalInfo(
    val what: String,          // що міряється
    val healthy: String,       // нормальні межі
    val why: String,           // навіщо водію
    val bad: String,           // що означає відхилення
    val related: List<PidKind>,// пов'язані сигнали
)
