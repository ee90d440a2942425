/*
 * Lays out a fixed placeholder in the shape of the cockpit while its data loads. From top to
 * bottom it has a header row, a title block, two action slots, a highlighted card and two plain
 * cards. All of them are SkeletonBox shapes of fixed size. The one value from rememberShimmer is
 * the only input; nothing here reads data or other state.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace

/**
 * Skeleton loading placeholder for the cockpit screen, animated by a shared shimmer value.
 */
@Composable
private fun SkeletonContent() {
    // Created once and handed to every SkeletonBox below, so a single value drives all
    // placeholders.
    val shimmer = rememberShimmer()
    // Unlike CockpitScreen's column this one has no verticalScroll, so anything taller than the
    // screen cannot be scrolled into view.
    Column(
        modifier = Modifier.fillMaxSize().padding(GcSpace.xl),
        verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
    ) {
        // Header: icon chip + label on the left, status pill on the right
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon chip and label share a nested Row, so the outer SpaceBetween pushes only
            // the status pill to the far edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                SkeletonBox(shimmer, 28.dp, 28.dp, GcRadius.sm)
                // No radius argument here, so this box uses SkeletonBox's default corner radius.
                SkeletonBox(shimmer, 96.dp, 14.dp)
            }
            // The pill radius rounds the full 24.dp height into a capsule.
            SkeletonBox(shimmer, 64.dp, 24.dp, GcRadius.pill)
        }

        // Title block
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            // The widths 72, 240 and 200 mirror CockpitScreen's kicker, display title and subtitle
            // lines.
            SkeletonBox(shimmer, 72.dp, 11.dp)
            SkeletonBox(shimmer, 240.dp, 28.dp, GcRadius.md)
            SkeletonBox(shimmer, 200.dp, 13.dp)
        }

        // Two action placeholders side by side
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            // Both boxes are 118.dp wide, so the pair spans 236.dp plus one GcSpace.sm gap.
            SkeletonBox(shimmer, 118.dp, 40.dp, GcRadius.md)
            SkeletonBox(shimmer, 118.dp, 40.dp, GcRadius.md)
        }

        // Highlighted card
        GcCardElevated(modifier = Modifier.fillMaxWidth(), glow = true) {
            // Same three sizes as the title block above, with GcSpace.sm Spacers matching that
            // block's spacedBy(GcSpace.sm) gaps.
            SkeletonBox(shimmer, 72.dp, 11.dp)
            Spacer(Modifier.height(GcSpace.sm))
            SkeletonBox(shimmer, 240.dp, 28.dp, GcRadius.md)
            Spacer(Modifier.height(GcSpace.sm))
            SkeletonBox(shimmer, 200.dp, 13.dp)
        }

        // Two placeholder cards
        repeat(2) {
            // The repeat index is unused, so both cards are identical.
            GcCardElevated(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Gaps inside these cards come from Spacers rather than spacedBy: a 36.dp
                    // square, then two stacked bars beside it.
                    SkeletonBox(shimmer, 36.dp, 36.dp, GcRadius.sm)
                    Spacer(Modifier.width(GcSpace.sm))
                    Column {
                        SkeletonBox(shimmer, 70.dp, 12.dp)
                        // A fixed 4.dp gap rather than a GcSpace token.
                        Spacer(Modifier.height(4.dp))
                        SkeletonBox(shimmer, 140.dp, 15.dp)
                    }
                }
            }
        }
    }
}
