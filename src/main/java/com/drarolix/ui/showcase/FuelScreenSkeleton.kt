/*
 * Draws a fixed loading placeholder for the fuel screen as one padded column of ShimmerBox shapes,
 * with no data or state. The boxes are stacked top to bottom: a header group, a row of three stat
 * boxes, one wide card and four list rows. The outer column spaces these sections lg apart and
 * leaves 96dp of extra bottom padding.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace

/**
 * Shimmer skeleton for the fuel screen: two header lines, a row of three stat
 * boxes, one wide card, and four list rows.
 */
val FuelScreenSkeleton: @Composable () -> Unit = {
  Column(
      modifier = Modifier
          .fillMaxSize()
          .padding(GcSpace.xl)
          .padding(bottom = 96.dp),
      verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
  ) {
    // The header group uses its own fixed 8dp gap, which keeps its two lines together apart from
    // the lg gap between the outer sections.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // The fractions apply to the width inside the xl padding. At 360dp, the two header lines
      // come to about 86dp and 180dp.
      ShimmerBox(
          Modifier
              .fillMaxWidth(0.24f)
              .height(10.dp)
              .clip(GcRadius.pill),
      )
      // This line is three times the height of the first (30dp against 10dp) and is clipped with
      // the sm radius instead of a pill.
      ShimmerBox(
          Modifier
              .fillMaxWidth(0.50f)
              .height(30.dp)
              .clip(GcRadius.sm),
      )
    }
    // Top alignment has no visible effect while all three boxes share the same 64dp height.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
      repeat(3) {
        // weight(1f) on all three boxes splits the width left after the two sm gaps equally, so
        // each box is (row width − 2 × sm) / 3 wide.
        ShimmerBox(
            Modifier
                .weight(1f)
                .height(64.dp)
                .clip(GcRadius.md),
        )
      }
    }
    // The wide card and the list rows below it take the full inner width and differ only in
    // height.
    ShimmerBox(Modifier.fillMaxWidth().height(96.dp).clip(GcRadius.lg))
    // Each list row is spaced lg apart by the outer column.
    repeat(4) {
      ShimmerBox(Modifier.fillMaxWidth().height(56.dp).clip(GcRadius.lg))
    }
  }
}
