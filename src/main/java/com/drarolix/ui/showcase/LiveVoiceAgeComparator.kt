/*
 * Sorts voice transcripts by the day count that daysUntilToday derives from createdAt, highest
 * count first.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.VoiceTranscriptDto

class LiveVoiceAgeComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        // Descending by daysUntilToday(createdAt); entries without a value sort last.
        val bDays = daysUntilToday((b as VoiceTranscriptDto).createdAt) ?: Int.MIN_VALUE
        val aDays = daysUntilToday((a as VoiceTranscriptDto).createdAt) ?: Int.MIN_VALUE
        // The arguments are swapped to get descending order: with a=3 and b=7, compareValues(7, 3)
        // is positive, so b comes first.
        return compareValues(
            bDays,
            aDays,
        )
    }
}
