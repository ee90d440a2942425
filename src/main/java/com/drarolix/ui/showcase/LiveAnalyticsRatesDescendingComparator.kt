package com.drarolix.ui.showcase

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders map entries by their value, largest first.
class LiveAnalyticsRatesDescendingComparator : Comparator<Map.Entry<*, Double>> {
    /**
     * Swapped arguments give descending order; NaN counts as greatest, so sorts first.
     */
    override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int =
        compareValues(b.value, a.value)
}
