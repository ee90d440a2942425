/*
 * Draws a static placeholder card shaped like a catalogue row, which LiveCatalog repeats three
 * times while brands or models are loading.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcSpace

// Placeholder skeleton: a header row (circle and two text bars) above a row of four small boxes.
internal val LiveCatalogSkeleton: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sized like the 38dp initial ring in BrandRow, with the same GcSpace.md gap after it.
            SkeletonBox(Modifier.size(38.dp), CircleShape)
            // weight(1f) gives this column whatever width the 38dp circle and gap leave, so the
            // bar fractions below are measured against that remainder, not the full row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                // The taller 12dp bar stands in for a name and the 10dp bar under it for a caption
                // line; at 0.5 and 0.8 of the remaining width, the lower bar is the longer one.
                SkeletonBox(Modifier.fillMaxWidth(0.5f).height(12.dp))
                SkeletonBox(Modifier.fillMaxWidth(0.8f).height(10.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.Top) {
            // Four fixed 34x12dp boxes with GcSpace.md gaps, so this row stays narrower than the
            // header.
            repeat(4) { SkeletonBox(Modifier.size(34.dp, 12.dp)) }
        }
    }
}
