/*
 * Checks monthCompare and fuelData, the pure functions behind the fuel screen's month comparison
 * and totals, on hand-built transactions.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.FuelTransaction
import org.junit.Assert.assertEquals
import org.junit.Test

/** The figures the fuel screen shows: month comparison and totals. */
class FuelFiguresTest {
    private fun tx(day: String, total: String, qty: String, odo: Long? = null) =
        FuelTransaction(id = day, fuelType = "gasoline", unit = "l", quantity = qty, totalAmount = total, odometerKm = odo, occurredAt = "${day}T10:00:00Z")

    @Test
    fun monthsAreComparedOldestFirstWithTheDistanceOfTwoReadings() {
        // The earliest month falls outside the last three; the latest month's two readings, 12 600
        // and 12 000 km, give the 600 km distance, and its amounts give 1000 + 1500 = 2500.
        val txs = listOf(
            tx("2025-04-20", "1000", "20", 12_600), tx("2025-04-02", "1500", "30", 12_000),
            tx("2025-03-10", "900", "18", 11_500), tx("2025-02-01", "500", "10"), tx("2025-01-05", "700", "14", 10_000),
        )
        // The last three months; March has one reading, so no distance.
        assertEquals(
            listOf(Triple("Лютий 2025", 500.0, null), Triple("Березень 2025", 900.0, null), Triple("Квітень 2025", 2500.0, 600L)),
            monthCompare(txs),
        )
        // Totals over five refuels: 1000+1500+900+500+700 = 4600 spent, 20+30+18+10+14 = 92 l, and
        // 4600 / 92 = 50.00 per litre.
        val d = fuelData(txs)
        assertEquals(listOf("4 600 ₴", "92.00 л", "50.00 ₴/л", "5"), listOf(d.totalSpent, d.totalQty, d.avgPrice, d.count.toString()))
        // A refuel without a date stays out of the comparison, and no quantity gives no average.
        assertEquals(emptyList<Any>(), monthCompare(listOf(FuelTransaction(totalAmount = "10"))))
        assertEquals("—", fuelData(listOf(FuelTransaction(totalAmount = "10"))).avgPrice)
    }
}
