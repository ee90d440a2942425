package com.drarolix.core.obd

import kotlin.math.abs

/**
 * EWMA control chart: z_i = λ·x_i + (1-λ)·z_{i-1}.
 * Raises the flag when |z_i − x_i| > L·σ·√(λ/(2-λ)).
 */
class Ewma(private val lambda: Double, private val l: Double, private val sigma: Double) {
    private var initialized = false
    var value = 0.0
        private set

    /** Control-band half width. */
    fun controlHalfWidth(): Double = l * sigma * kotlin.math.sqrt(lambda / (2.0 - lambda))

    /** Push a new sample; returns true on an anomaly (deviation above the band). */
    fun update(x: Double): Boolean {
        // The first sample seeds the average and is never flagged, so the chart does not start
        // from 0.
        if (!initialized) { value = x; initialized = true; return false }
        value = lambda * x + (1.0 - lambda) * value
        return abs(value - x) > controlHalfWidth()
    }
}
