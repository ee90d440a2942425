package com.drarolix.ui.showcase

import com.drarolix.core.model.ReceiptDto

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders receipts by their total, largest first.
class LiveAnalyticsReceiptsDescendingComparator : Comparator<ReceiptDto> {
    /**
     * Swapped arguments give descending order; a null total would sort last.
     */
    override fun compare(a: ReceiptDto, b: ReceiptDto): Int =
        compareValues(b.total, a.total)
}
