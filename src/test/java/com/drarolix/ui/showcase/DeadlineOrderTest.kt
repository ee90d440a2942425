/*
 * Checks two orderings of deadlines: DueDateComparator on its own, and the four nearest active
 * deadlines that cockpitDataFrom hands to the cockpit, with their labels and tones. Due dates are
 * built relative to today, so the expected text holds on any day.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.Deadline
import com.drarolix.ui.components.GcTone
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Test

/** Soonest first: the deadlines screen's order and the cockpit's four nearest active ones. */
class DeadlineOrderTest {
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

    private fun d(title: String, days: Int?, status: String = "active") = Deadline(
        id = title, deadlineType = "tax", title = title, status = status,
        dueDate = days?.let { today.plus(it, DateTimeUnit.DAY).toString() } ?: "",
    )

    private val all = listOf(d("far", 90), d("undated", null), d("overdue", -3), d("done", 1, "done"), d("week", 7), d("month", 30), d("later", 200))

    @Test
    fun soonestFirstUndatedLast() {
        // Overdue sorts first at -3 days, the done deadline keeps its date position, and the empty
        // date goes last.
        assertEquals(
            listOf("overdue", "done", "week", "month", "far", "later", "undated"),
            all.sortedWith(DueDateComparator()).map { it.title },
        )
    }

    @Test
    fun cockpitKeepsTheFourNearestActiveWithTheirTones() {
        // The done deadline is dropped and later, at 200 days, falls outside the four; 7 days is
        // still Danger, while 30 is Warning and 90 is Neutral.
        val shown = cockpitDataFrom(null, null, null, all, emptyList(), emptyList()).deadlines
        assertEquals(
            listOf(
                DeadlineUi("overdue", "Податок", "прострочено", GcTone.Danger),
                DeadlineUi("week", "Податок", "за 7 дн", GcTone.Danger),
                DeadlineUi("month", "Податок", "за 30 дн", GcTone.Warning),
                DeadlineUi("far", "Податок", "за 3 міс", GcTone.Neutral),
            ),
            shown,
        )
    }
}
