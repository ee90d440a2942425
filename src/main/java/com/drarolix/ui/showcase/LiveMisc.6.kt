package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Segmented control with a sliding pill that moves between segments. */
@Composable
fun SegmentedRow(
    options: List<Pair<String, String>>,
    selected: String,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit
) {
    val c = GcTheme.colors
    val density = LocalDensity.current
    // Keyed on the option keys, so a new key list resets every bound to zero. The list always has
    // one slot per option, which keeps boxes[i] in range. A change to labels alone keeps the old
    // bounds.
    val boxes = remember(options.joinToString { it.first }) {
        mutableStateListOf<Rect>().apply { repeat(options.size) { add(Rect.Zero) } }
    }
    // An unknown selected key falls back to the first option. With no options, getOrElse returns
    // Rect.Zero and no pill is drawn.
    val selIdx = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    val pill = boxes.getOrElse(selIdx) { Rect.Zero }
    val targetX = with(density) { pill.left.toDp() }
    val targetW = with(density) { pill.width.toDp() }
    // The first target is 0 dp before measuring, so after the first layout the pill slides and
    // grows in from the left edge.
    val x by animateDpAsState(targetX, GcMotion.gentle(), label = "segX")
    val w by animateDpAsState(targetW, GcMotion.gentle(), label = "segW")
    // Height is not animated and jumps straight to the measured value.
    val pillH = with(density) { pill.height.toDp() }

    Box(modifier = modifier) {
        // Sliding pill behind, positioned by measured segment bounds.
        if (pill.width > 0f) {
            Box(
                Modifier
                    .offset(x = x)
                    .size(width = w, height = pillH)
                    .clip(GcRadius.pill)
                    .background(c.accentSoft)
                    .border(1.dp, c.lineAccent, GcRadius.pill)
            )
        }
        // boundsInParent is measured against this Row, which sits at the Box origin, so the pill
        // offset uses the same coordinates.
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, (key, label) ->
                val active = key == selected
                val fg by animateColorAsState(
                    if (active) c.accent else c.fgMuted, GcMotion.snappy(), label = "segFg"
                )
                Box(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val b = coords.boundsInParent()
                            // Writing only on change stops each layout pass from writing state
                            // that would schedule yet another recomposition.
                            if (boxes[i] != b) boxes[i] = b
                        }
                        .clip(GcRadius.pill)
                        .pressable({ onSelect(key) }, min = 0.94f)
                        .padding(horizontal = 13.dp, vertical = 7.dp)
                ) {
                    Text(label, color = fg, style = GcTheme.type.caption)
                }
            }
        }
    }
}

@Composable
fun BalanceMeter(value: Float, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // Clamping keeps the fraction valid, so 1.3 fills the meter and -0.2 leaves it empty.
    val animatedRatio by animateFloatAsState(
        targetValue = value.coerceIn(0f, 1f),
        animationSpec = GcMotion.gentle(),
        label = "balanceMeterRatio"
    )
    Box(
        modifier = modifier
            .height(10.dp)
            .clip(GcRadius.pill)
            .background(c.recess)
    ) {
        // On a 200 dp meter, a ratio of 0.5 gives a 100 dp bar.
        Box(
            Modifier
                .fillMaxWidth(animatedRatio)
                .height(10.dp)
                .clip(GcRadius.pill)
                .background(
                    Brush.horizontalGradient(
                        listOf(c.accent.copy(alpha = 0.6f), c.accent, c.accentBright)
                    )
                )
        )
    }
}
