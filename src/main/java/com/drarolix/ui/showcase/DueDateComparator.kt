/*
 * Orders deadlines by the day count that daysUntilToday returns for each due date.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.Deadline

/** Soonest due date first, undated deadlines last. */
class DueDateComparator : Comparator<Deadline> {
    override fun compare(a: Deadline, b: Deadline): Int {
        // A null count becomes Int.MAX_VALUE, so two undated deadlines compare equal.
        val da = daysUntilToday(a.dueDate) ?: Int.MAX_VALUE
        val db = daysUntilToday(b.dueDate) ?: Int.MAX_VALUE
        return da.compareTo(db)
    }
}
