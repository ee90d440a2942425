package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlin.math.max

// Segmented chips with an animated highlight that slides behind the selected label.
@Composable
private fun SlidingChips(
    labels: List<String>,
    selectedIndex: Int,
    textStyle: TextStyle,
    hPad: Dp,
    vPad: Dp,
    scrollable: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val c = GcTheme.colors
    val density = LocalDensity.current

    // Each chip reports its width (px) keyed by index. We sum them to get a START offset,
    // because the row's gap is only added between chips (not before the first).
    val chipWidths = remember { mutableStateMapOf<Int, Int>() }
    var chipHeightPx by remember { mutableStateOf(0) }

    // Clamps an out-of-range index to the nearest chip; with no labels the range is 0..0, so sel
    // is 0 and nothing is highlighted because no width is ever recorded.
    val sel = selectedIndex.coerceIn(0, max(labels.size - 1, 0))
    val gapPx = with(density) { GcSpace.sm.toPx() }
    // Example: widths 80 and 100 px, gap 8 px, sel = 2 gives 80 + 100 + 2 * 8 = 196 px. A chip not
    // yet measured counts as 0.
    val targetOffsetPx = (0 until sel).sumOf { chipWidths[it] ?: 0 }.toFloat() + sel * gapPx
    val targetWidthPx = chipWidths[sel] ?: 0

    // Targets are converted to Dp because offset and width take Dp. A changed target restarts the
    // slide from the current animated value.
    val animOffset by animateDpAsState(
        with(density) { targetOffsetPx.toDp() }, GcMotion.snappy(), label = "segOff")
    val animWidth by animateDpAsState(
        with(density) { targetWidthPx.toDp() }, GcMotion.snappy(), label = "segWid")

    // Scroll is applied to the outer Box, so the highlight scrolls together with the chips.
    val rowMod = if (scrollable) modifier.horizontalScroll(rememberScrollState()) else modifier
    Box(modifier = rowMod) {
        // The sliding highlight, behind the chips.
        if (targetWidthPx > 0) { // skip before widths are measured
            // Declared before the Row so it is drawn underneath the labels.
            Box(
                modifier = Modifier
                    .offset(x = animOffset)
                    .width(animWidth)
                    .height(with(density) { chipHeightPx.toDp() })
                    .clip(GcRadius.pill)
                    .background(c.accentSoft)
                    .border(1.dp, c.lineAccent, GcRadius.pill),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { i, label ->
                val active = i == sel
                val fg by animateColorAsState(
                    targetValue = if (active) c.accent else c.fgMuted,
                    animationSpec = GcMotion.snappy(), label = "segFg")
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { coords ->
                            chipWidths[i] = coords.size.width
                            // Every chip writes this one value, so the highlight takes the height
                            // of whichever chip reported last.
                            chipHeightPx = coords.size.height
                        }
                        .clip(GcRadius.pill)
                        .clickableNoRipple { onSelect(i) }
                        .padding(horizontal = hPad, vertical = vPad),
                ) {
                    Text(label, color = fg, maxLines = 1, style = textStyle)
                }
            }
        }
    }
}
