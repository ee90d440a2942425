package com.drarolix.core.obd

/** A semantic reading with min/max and the anomaly flag. */
data class LiveReading(
    val kind: PidKind,
    val label: String,
    val unit: String,
    val value: Double,
    val min: Double,
    val max: Double,
    val anomaly: Boolean,
    val redline: Double? = null,
    val nearRedline: Boolean = false,
    /** Stable id; defaults to the kind name. */
    val id: String = kind.name,
)
