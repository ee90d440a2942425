package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
    val widths = remember { mutableStateMapOf<Int, Int>() }
    var height by remember { mutableStateOf(0) }
    // The upper bound is raised to 0 so an empty list gives idx 0 instead of an invalid range,
    // which would make coerceIn throw.
    val idx = selectedIndex.coerceIn(0, (labels.size - 1).coerceAtLeast(0))

    // x-offset of the sliding pill = sum(prior widths) + idx * spacing
    val spacingPx = with(density) { GcSpace.sm.toPx() }
    var acc = 0
    for (i in 0 until idx) acc += widths[i] ?: 0
    // Example: with widths 80 and 60 px before idx 2 and 8 px spacing, the offset is 80 + 60 + 2 *
    // 8 = 156 px.
    val targetOffsetPx = acc + idx * spacingPx
    val pillWidthPx = widths[idx] ?: 0

    val offset by animateDpAsState(
        targetValue = with(density) { targetOffsetPx.toDp() },
        animationSpec = GcMotion.snappy(),
        label = "segOff",
    )
    val width by animateDpAsState(
        targetValue = with(density) { pillWidthPx.toDp() },
        animationSpec = GcMotion.snappy(),
        label = "segWid",
    )

    // The scroll wraps both the pill and the Row, so they scroll together.
    Box(modifier = if (scrollable) modifier.horizontalScroll(rememberScrollState()) else modifier) {
        // Until the selected chip has been measured its width reads 0, and no pill is drawn.
        if (pillWidthPx > 0) {
            Box(
                Modifier
                    .offset(x = offset)
                    .width(width)
                    .height(with(density) { height.toDp() })
                    .clip(GcRadius.pill)
                    .background(c.accentSoft)
                    .border(1.dp, c.lineAccent, GcRadius.pill),
            )
        }
        // The Row must use the same GcSpace.sm spacing as spacingPx, or the pill drifts off the
        // chips. It comes after the pill so the labels draw on top of it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { i, l ->
                val sel = i == idx
                val fg by animateColorAsState(
                    targetValue = if (sel) c.accent else c.fgMuted,
                    animationSpec = GcMotion.snappy(),
                    label = "segFg",
                )
                // onGloballyPositioned sits before padding, so the reported size includes the
                // padding the pill has to cover.
                Box(
                    Modifier
                        .onGloballyPositioned {
                            widths[i] = it.size.width
                            // Each chip overwrites the height, so the pill takes whichever chip
                            // reported last.
                            height = it.size.height
                        }
                        .clip(GcRadius.pill)
                        .clickableNoRipple { onSelect(i) }
                        .padding(horizontal = hPad, vertical = vPad),
                ) { Text(l, color = fg, maxLines = 1, style = textStyle) }
            }
        }
    }
}
