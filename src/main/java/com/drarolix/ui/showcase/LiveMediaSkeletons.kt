/*
 * Holds composable placeholder content for a media screen as lambda values in one object, so
 * callers can pass or invoke them like any composable. The full-screen skeleton stacks a header, a
 * wide bar, four chips and a lazy grid. The grid fills its twelve cells by reusing the tile lambda
 * as item content.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace

object LiveMediaSkeletons {
    /**
     * Typed as a LazyGridItemScope extension taking the item index, which matches what items()
     * expects for itemContent. The index is ignored, so every tile is identical, and
     * aspectRatio(1f) keeps each one square at the column width.
     */
    internal val skeletonTile: @Composable LazyGridItemScope.(Int) -> Unit = {
        ShimmerBox(Modifier.aspectRatio(1f).clip(GcRadius.md))
    }

    // Shimmer placeholder layout of the media screen: header, bar, chip row and a 3-column tile grid.
    internal val skeleton: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = GcSpace.xl)
        ) {
            Box(modifier = Modifier.padding(top = GcSpace.xl, bottom = GcSpace.sm)) {
                LiveHeader("ГАЛЕРЕЯ", "Медіа", "Фото, відео й документи твого авто.")
            }
            ShimmerBox(Modifier.fillMaxWidth().height(44.dp).clip(GcRadius.md))
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = GcSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)
            ) {
                repeat(4) {
                    ShimmerBox(Modifier.width(72.dp).height(30.dp).clip(GcRadius.pill))
                }
            }
            // Three fixed columns with 6.dp gaps split the width left after the Column's
            // horizontal padding, so 12 items give four rows of three.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(12, itemContent = skeletonTile)
            }
        }
    }
}
