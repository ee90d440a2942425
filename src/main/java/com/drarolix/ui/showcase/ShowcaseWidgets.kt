/*
 * Small widgets the showcase screens share: a chip row with a sliding selection and its body-type
 * preset, pill and check-mark toggles, text helpers, form inputs, a full-width button, a haptic
 * helper and an accent-dot status string. SlidingChips is the one with moving parts. Each chip
 * writes its measured size into remembered state, and from those sizes the offset and width of an
 * accent pill are animated beneath the chips. TextField and TextArea both go through one private
 * BasicTextField with a shared decoration. Colors and type come from GcTheme throughout.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Small widgets the showcase screens share.

/**
 * Selectable chips where the accent pill slides to the active segment
 * and the label colors fade.
 */
@Composable
fun SlidingChips(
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
    // Maps a chip index to its measured width in pixels. It is a state map, so a new measurement
    // recomposes and moves the pill.
    val widths = remember { mutableStateMapOf<Int, Int>() }
    // Holds the height of the chip measured last, in pixels, and is shared by all chips. The pill
    // takes this height, which fits every chip as long as they all measure equally tall.
    val height = remember { mutableStateOf(0) }

    // Clamped so an out-of-range index or an empty label list still gives a valid position of 0.
    val idx = selectedIndex.coerceIn(0, (labels.size - 1).coerceAtLeast(0))
    val gapPx = with(density) { GcSpace.sm.toPx() }
    // The pill's x is the gaps plus the widths of all chips before the selected one. For example,
    // idx 2 with widths 60 and 70 and an 8px gap gives 2*8+130 = 146px. gapPx must match the Row's
    // spacedBy below.
    val targetX = idx * gapPx + (0 until idx).sumOf { widths[it] ?: 0 }
    // Stays 0 until the selected chip has been measured once, and that is what keeps the pill
    // hidden below.
    val targetW = widths[idx] ?: 0
    // The pixel targets are converted to dp so that animateDpAsState can animate both position and
    // width. A change of selection therefore slides and resizes the pill together.
    val indX by animateDpAsState(with(density) { targetX.toDp() }, GcMotion.snappy(), label = "segOff")
    val indW by animateDpAsState(with(density) { targetW.toDp() }, GcMotion.snappy(), label = "segWid")

    // Scroll is applied to the outer Box so the pill moves with the chips.
    val rowMod = if (scrollable) modifier.horizontalScroll(rememberScrollState()) else modifier
    // The pill Box is emitted before the Row, so it draws underneath the chip labels.
    Box(rowMod) {
        // The pill is skipped until the selected chip has been measured, so it never draws at zero
        // width on the first frame.
        if (targetW > 0) {
            Box(
                Modifier
                    .offset(x = indX)
                    .width(indW)
                    .height(with(density) { height.value.toDp() })
                    .clip(GcRadius.pill)
                    .background(c.accentSoft)
                    .border(1.dp, c.lineAccent, GcRadius.pill),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
            // Each chip's label color has its own animation, so the old chip fades to muted while
            // the new one fades to accent.
            labels.forEachIndexed { i, label ->
                val sel = i == idx
                val color by animateColorAsState(if (sel) c.accent else c.fgMuted, GcMotion.snappy(), label = "segFg")
                // onGloballyPositioned comes before padding in the chain, so the recorded size
                // includes the padding and the pill covers the whole chip. Writing the map after
                // layout causes one more recomposition on the first frame, and the pill appears
                // then.
                Box(
                    Modifier
                        .onGloballyPositioned { widths[i] = it.size.width; height.value = it.size.height }
                        .clip(GcRadius.pill)
                        .clickableNoRipple { onSelect(i) }
                        .padding(horizontal = hPad, vertical = vPad),
                ) { Text(label, style = textStyle, color = color, maxLines = 1) }
            }
        }
    }
}

/** [SlidingChips] in the body type, for picking one of [options]. */
@Composable
fun ChipSelector(
    options: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    // Uses the same 14 dp by 8 dp padding as PillToggle. It is always scrollable, so options wider
    // than the screen can still be reached.
    SlidingChips(options, selectedIndex, GcTheme.type.body, 14.dp, 8.dp, scrollable = true, modifier = modifier, onSelect = onSelect)
}

/** Small uppercase-caption heading over a group of controls. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = GcTheme.colors.fgSubtle, style = GcTheme.type.caption)
}

/** One pill of a row of choices: accent tint and border when [selected]. */
@Composable
fun PillToggle(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val fg by animateColorAsState(if (selected) c.accent else c.fgMuted, GcMotion.snappy(), label = "pillFg")
    // Background and border switch instantly with selected; only the label color animates.
    Box(
        modifier
            .clip(GcRadius.pill)
            .background(if (selected) c.accentSoft else c.surfaceInset)
            .border(1.dp, if (selected) c.lineAccent else c.line, GcRadius.pill)
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) { Text(label, color = fg, style = GcTheme.type.label, maxLines = 1) }
}

/**
 * Round selection mark for a tile in selection mode: an empty ring, or an accent disc with a
 * check that pops in when [selected].
 */
@Composable
fun AnimatedSelectIndicator(selected: Boolean, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // If the spec overshoots, scale follows p raw and gives a pop, while alpha is clamped to 0..1
    // so it stays valid.
    val p by animateFloatAsState(if (selected) 1f else 0f, GcMotion.bouncy(), label = "select")
    // The ring is drawn in fixed black and white rather than theme colors, so it looks the same in
    // every theme.
    Box(
        modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.28f))
            .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The disc is the same 22 dp as the ring and is scaled only in the draw layer. At p 0 it
        // is invisible and takes no extra space; at p 0.5 it shows at half size and half opacity.
        Box(
            Modifier
                .size(22.dp)
                .graphicsLayer { scaleX = p; scaleY = p; alpha = p.coerceIn(0f, 1f) }
                .clip(CircleShape)
                .background(c.accent),
            contentAlignment = Alignment.Center,
        ) { GcIcon(GcIconKind.CheckCircle, tint = c.fgOnAccent, size = 16.dp) }
    }
}

/** Screen title in the display type. */
@Composable
fun Display1(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = GcTheme.colors.fg, style = GcTheme.type.display)
}

/** Label of the form input below it, as [com.drarolix.ui.components.GcTextField] draws its own. */
@Composable
fun Field(label: String, modifier: Modifier = Modifier) {
    Text(label, modifier = modifier, style = GcTheme.type.label, color = GcTheme.colors.fgMuted)
}

/** One-line form input, drawn like the field of GcTextField. */
@Composable
fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    FormInput(value, onValueChange, singleLine = true, minHeight = 0.dp, modifier = modifier)
}

/** Multi-line form input, at least [minHeight] tall. */
@Composable
fun TextArea(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, minHeight: Dp = 96.dp) {
    FormInput(value, onValueChange, singleLine = false, minHeight = minHeight, modifier = modifier)
}

/**
 * Shared body of TextField and TextArea; singleLine and minHeight are the only differences between
 * them. TextField's minimum of 0 lets its height follow the single text line.
 */
@Composable
private fun FormInput(value: String, onValueChange: (String) -> Unit, singleLine: Boolean, minHeight: Dp, modifier: Modifier) {
    val c = GcTheme.colors
    // The decoration box draws the rounded inset background, the border and the padding around
    // inner, the editable text. BasicTextField requires inner to be called exactly once, or the
    // field neither shows nor takes input.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        textStyle = GcTheme.type.body.copy(color = c.fg),
        cursorBrush = SolidColor(c.accent),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .background(c.surfaceInset, GcRadius.md)
                    .border(1.dp, c.line, GcRadius.md)
                    .padding(horizontal = GcSpace.md, vertical = 14.dp),
            ) { inner() }
        },
    )
}

/** Full-width primary button. */
@Composable
fun Primary(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // fillMaxWidth comes after the caller's modifier, so a width the caller sets there still
    // decides the size; filling only applies when no width is set.
    GcButton(text = text, onClick = onClick, modifier = modifier.fillMaxWidth())
}

/** Haptic cues of the hold controls. */
object GcHaptics {
    /** The strong tick at the start and the end of a hold. */
    fun tickStrong(haptic: HapticFeedback) {
        // Maps to the platform's long-press feedback; the device and its settings decide whether
        // anything is felt.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

/** [text] behind an accent dot ("● text"), the mark of the brand's status lines. */
fun GcColors.cortexDot(text: String): AnnotatedString = buildAnnotatedString {
    // Only the dot and its trailing space take the accent color. The text after them keeps
    // whatever color the showing Text uses.
    withStyle(SpanStyle(color = accent)) { append("● ") }
    append(text)
}
