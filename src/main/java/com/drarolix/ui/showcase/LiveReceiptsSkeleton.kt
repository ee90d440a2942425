/*
 * Lays out a fixed stack of ShimmerBox placeholders in a vertically scrolling column, each sized
 * by fixed heights, width fractions and theme spacing and radius tokens.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace

// Shimmer placeholder layout shown while the receipts content is loading.
internal val LiveReceiptsSkeleton = @Composable {
    // The padding comes after verticalScroll, so it scrolls with the content, and the second call
    // adds 120.dp to the bottom on top of GcSpace.xl.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(
                state = rememberScrollState(),
            )
            .padding(GcSpace.xl)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
    ) {
        // A 30%-wide 10.dp pill bar above a 45%-wide 30.dp bar, spaced 8.dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ShimmerBox(Modifier.fillMaxWidth(0.30f).height(10.dp).clip(GcRadius.pill))
            ShimmerBox(Modifier.fillMaxWidth(0.45f).height(30.dp).clip(GcRadius.sm))
        }
        // weight(1f) on each of the three boxes splits the row width left after two GcSpace.sm
        // gaps into equal thirds.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) { repeat(3) { ShimmerBox(Modifier.weight(1f).height(58.dp).clip(GcRadius.md)) } }
        ShimmerBox(Modifier.fillMaxWidth().height(44.dp).clip(GcRadius.md))
        ShimmerBox(Modifier.fillMaxWidth().height(70.dp).clip(GcRadius.lg))
        // Five equal 72.dp full-width boxes close the column.
        repeat(5) { ShimmerBox(Modifier.fillMaxWidth().height(72.dp).clip(GcRadius.lg)) }
    }
}
