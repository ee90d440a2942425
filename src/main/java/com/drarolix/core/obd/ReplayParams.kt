package com.drarolix.core.obd

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * How a command is replayed: how many times, the gap between sends,
 * and the replay mode.
 */
data class ReplayParams(
    val count: Int = 20,
    val gapMs: Int = 100,
    val mode: ReplayMode = ReplayMode.TAP,
    val durationMs: Int? = null,
) {
    /** Effective command count under the requested mode. */
    val effectiveCount: Int
        get() = when (mode) {
            // DURATION derives the count from time, defaulting to 2000 ms. For example, 1000 ms at
            // a 100 ms gap gives 10 sends, and the result is clamped to 1..500.
            ReplayMode.DURATION -> ((durationMs ?: 2000) / effectiveGap).coerceIn(1, 500)
            else -> count.coerceIn(1, 500)
        }

    /**
     * The 20 ms floor also keeps the DURATION division from dividing by zero.
     */
    val effectiveGap: Int
        get() = gapMs.coerceAtLeast(20)
}
