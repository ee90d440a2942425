/*
 * Lays out a fixed placeholder card from top to bottom: a header row, two stacked bars, a
 * full-width 1.dp divider and a footer row. Every bar is drawn by SkeletonBox with the same
 * shimmer value.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Skeleton placeholder layout of a showcase card, animated by the given shimmer value. */
class GarageShowcaseShimmerContent(private val shimmer: Float) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed straight into a content
     * slot. Because shimmer is a val, each new shimmer value needs a new instance.
     */
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md), horizontalAlignment = Alignment.Start) {
            // SpaceBetween puts the 48 by 48 block at the start edge and the 72 by 22 pill at the
            // end edge, whatever the card width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                SkeletonBox(shimmer, width = 48.dp, height = 48.dp, shape = GcRadius.md)
                SkeletonBox(shimmer, width = 72.dp, height = 22.dp, shape = GcRadius.pill)
            }
            // These widths are fixed, so the bars keep the same size on any card width.
            SkeletonBox(shimmer, width = 180.dp, height = 15.dp)
            SkeletonBox(shimmer, width = 120.dp, height = 11.dp)
            // The divider has no width of its own. fillMaxWidth stretches it across the column.
            Box(Modifier.fillMaxWidth().height(1.dp).background(GcTheme.colors.line))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                SkeletonBox(shimmer, width = 96.dp, height = 14.dp)
                SkeletonBox(shimmer, width = 64.dp, height = 11.dp)
            }
        }
    }
}
