/*
 * Builds the floating bottom dock. dockGeom computes the pill width and each slot's center in dp,
 * and DeckDock lays out the same widths in a Row, so the indicator, which is positioned by
 * absolute offset, lands exactly behind the active slot. The pinned destinations from the deck
 * state are split around a central core, and tapping the core toggles the state's open flag.
 * Remembered Animatables drive a dock-wide scale wobble on slot taps and on open/close, along with
 * the indicator's slide, squash and fade. Slot and Core draw the individual buttons.
 */
package com.drarolix.ui.deck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The deck — the floating dock. It is the root nav: the pinned destinations
 * split around a raised plus/close core, a sliding active indicator, and jelly
 * motions on tap and on open/close.
 *
 * Geometry is all in dp and the indicator slide reads slot x from those same
 * numbers, so everything lines up.
 */

private const val PILL_H = 70f
/**
 * All sizes are in dp. IND equals SLOT, so the indicator covers a slot exactly.
 */
private const val PAD = 7f
private const val SLOT = 47f
private const val GAP = 7f
private const val CORE = 56f
private const val CORE_M = 3f
private const val IND = 47f

/**
 * Walks left to right, recording each slot's center and advancing by slot plus gap, so x ends one
 * GAP past the last slot. The width is x - GAP + PAD, which swaps that trailing gap for end
 * padding. Example with two slots on each side: the left centers are 30.5 and 84.5, the core
 * center is 146, the right centers are 207.5 and 261.5, and x and the width both end at 292.
 * Centers are listed left side first, then right side, matching the pinned order.
 */
private fun dockGeom(leftCount: Int, rightCount: Int): DockGeom {
    var x = PAD
    val centers = ArrayList<Float>(leftCount + rightCount)
    repeat(leftCount) {
        centers.add(x + SLOT / 2f)
        x += SLOT + GAP
    }
    // The core's leading margin. CORE_M is counted on both sides because Core pads itself
    // horizontally by it.
    x += CORE_M
    val coreCenter = x + CORE / 2f
    // The core, its trailing margin and the gap before the first right slot.
    x += CORE + CORE_M + GAP
    repeat(rightCount) {
        centers.add(x + SLOT / 2f)
        x += SLOT + GAP
    }
    val width = PAD + (x - GAP - PAD + PAD)
    return DockGeom(width, centers, coreCenter)
}

@Composable
fun DeckDock(
    state: DeckState,
    current: String,
    onSelect: (dest: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    val density = LocalDensity.current
    val pinned = state.dock

    // Split the pinned set around the core: the first half on the left (which
    // is larger for odd counts), the rest right.
    val left = pinned.take((pinned.size + 1) / 2)
    val right = pinned.drop(left.size)

    // Keyed on size only, since the left and right counts depend only on it.
    val geom = remember(pinned.size) { dockGeom(left.size, right.size) }
    // This is an index into pinned and so also into slotCenters, because both list the left side
    // first. It is -1 when the current destination isn't pinned, which hides the indicator.
    val activeIndex = pinned.indexOfFirst { it.id == current }

    // ── The two jelly axes ────────────────────────────────────────────────
    val jx = remember { Animatable(1f) }
    val jy = remember { Animatable(1f) }
    // Tap jelly and the indicator squash run here, not in a LaunchedEffect, so a restarted effect
    // doesn't cancel them.
    val scope = rememberCoroutineScope()

    // ── The sliding active indicator ──────────────────────────────────────
    val indX = remember {
        // The indicator's left edge in dp. With no active slot, coerceAtLeast(0) uses the first
        // slot, and the core center is used only when there are no slots; alpha then starts at 0.
        // This is not keyed, so later moves come only from the effect below.
        Animatable(
            geom.slotCenters.getOrElse(activeIndex.coerceAtLeast(0)) { geom.coreCenter } - IND / 2f,
        )
    }
    val indSxA = remember { Animatable(1f) }
    val indSyA = remember { Animatable(1f) }
    val indAlpha = remember { Animatable(if (activeIndex >= 0) 1f else 0f) }
    // Restarts when the active slot or the geometry changes, cancelling an unfinished slide.
    LaunchedEffect(activeIndex, geom) {
        if (activeIndex < 0) {
            indAlpha.animateTo(0f, tween(180))
        } else {
            val target = geom.slotCenters[activeIndex] - IND / 2f
            // A hidden or mostly faded indicator jumps to the new slot and fades in, instead of
            // sliding from a stale position.
            if (indAlpha.value < 0.5f) {
                indX.snapTo(target)
                indAlpha.animateTo(1f, tween(220))
            } else {
                // Restores full opacity if a fade-out was under way. This call is awaited before
                // the slide starts.
                indAlpha.animateTo(1f, tween(120))
                // Squash the indicator while it travels.
                scope.launch {
                    // The stretch and squash each last 120 + 340 = 460 ms, the same as the slide,
                    // so the shape settles as it arrives.
                    indSxA.animateTo(1.2f, tween(120))
                    indSxA.animateTo(1f, tween(340))
                }
                scope.launch {
                    indSyA.animateTo(0.82f, tween(120))
                    indSyA.animateTo(1f, tween(340))
                }
                indX.animateTo(target, tween(460, easing = CubicBezierEasing(0.3f, 0.85f, 0.3f, 1f)))
            }
        }
    }

    // Dock-wide jelly whenever the deck opens or closes: hard on open, soft on close.
    var prevOpen by remember { mutableStateOf(state.open) }
    // prevOpen starts at the current value, so the effect's first run on entering composition
    // plays no jelly; only real changes do.
    LaunchedEffect(state.open) {
        if (state.open != prevOpen) {
            prevOpen = state.open
            playJelly(
                jx,
                jy,
                if (state.open) HardJelly else SoftJelly,
                if (state.open) 640 else 480,
            )
        }
    }

    // Reading the jelly values inside graphicsLayer applies the scale at the layer stage without
    // recomposing the dock. The bottom-center origin keeps the base still while it stretches.
    Box(
        modifier = modifier
            .width(geom.width.dp)
            .height(PILL_H.dp)
            .graphicsLayer {
                scaleX = jx.value
                scaleY = jy.value
                transformOrigin = TransformOrigin(0.5f, 1f) // anchored to the bottom edge
            },
    ) {
        // The pill: shadow, translucent fill and hairline border.
        Box(
            Modifier
                .matchParentSize()
                .shadow(
                    elevation = 14.dp,
                    shape = GcRadius.pill,
                    spotColor = Color.Black.copy(alpha = 0.5f),
                ),
        ) {
            // Centers the indicator vertically: (70 - 47) / 2 = 11.5 dp, converted to px.
            val indYpx = with(density) { ((PILL_H - IND) / 2f).dp.toPx() }
            // gooEffect wraps the fill and the indicator together. The border is drawn in a
            // separate box after it, so it sits on top.
            Box(Modifier.matchParentSize().gooEffect()) {
                Box(
                    Modifier
                        .matchParentSize()
                        .clip(GcRadius.pill)
                        .background(c.surfaceRaised.copy(alpha = 0.96f)),
                )

                // The active indicator (slides between slots).
                Box(
                    Modifier
                        .size(IND.dp)
                        .graphicsLayer {
                            // indX is measured from the pill's left edge, which already includes
                            // PAD, matching the Row's padding. For example, the first center 30.5
                            // minus 23.5 gives 7 dp, that slot's left edge.
                            translationX = with(density) { indX.value.dp.toPx() }
                            translationY = indYpx
                            scaleX = indSxA.value
                            scaleY = indSyA.value
                            alpha = indAlpha.value
                        }
                        .clip(CircleShape)
                        .background(c.accent),
                )
            }
            Box(
                Modifier
                    .matchParentSize()
                    .clip(GcRadius.pill)
                    .border(1.dp, c.lineStrong, GcRadius.pill),
            )
        }

        // The two slot bands + the core, laid out over the pill.
        Row(
            Modifier
                .matchParentSize()
                .padding(horizontal = PAD.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left slots are each followed by a gap and right slots each preceded by one,
            // mirroring dockGeom's GAP steps.
            left.forEachIndexed { i, d ->
                Slot(
                    dest = d,
                    active = i == activeIndex,
                    onClick = {
                        tapSlot(scope, jx, jy)
                        onSelect(d.id)
                    },
                )
                GapSpacer()
            }
            // Toggling open triggers the open/close jelly effect above and the Core rotations.
            Core(open = state.open, onClick = { state.open = !state.open })
            right.forEachIndexed { i, d ->
                GapSpacer()
                Slot(
                    dest = d,
                    active = left.size + i == activeIndex,
                    onClick = {
                        tapSlot(scope, jx, jy)
                        onSelect(d.id)
                    },
                )
            }
        }
    }
}

/** Soft jelly on the whole dock after a slot tap. */
private fun tapSlot(scope: CoroutineScope, jx: Animatable<Float, *>, jy: Animatable<Float, *>) {
    // Launched so the click handler returns at once, and onSelect runs right after.
    scope.launch { playJelly(jx, jy, SoftJelly, 520) }
}

@Composable
private fun GapSpacer() {
    // Must stay exactly GAP wide, or slots drift away from the centers the indicator uses.
    Box(Modifier.width(GAP.dp))
}

@Composable
private fun Slot(dest: DeckDest, active: Boolean, onClick: () -> Unit) {
    val c = GcTheme.colors
    // Slots draw above the indicator, so the active icon uses the on-accent tint.
    Box(
        modifier = Modifier
            .size(SLOT.dp)
            .clip(CircleShape)
            .semantics { contentDescription = dest.label; selected = active }
            .clickableNoRipple(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        GcIcon(
            kind = dest.icon,
            tint = if (active) c.fgOnAccent else c.fgFaint,
            size = 21.dp,
        )
    }
}

/**
 * The raised core: the gradient body rotates to 585° when open and back to 45°
 * when closed; the glyph rotates to 540° and shows close when open, plus
 * otherwise.
 */
@Composable
private fun Core(open: Boolean, onClick: () -> Unit) {
    val c = GcTheme.colors
    // Both rotations share this spec. Its duration follows the new value of open: 900 ms when
    // opening, 450 ms when closing.
    val spec = tween<Float>(
        durationMillis = if (open) 900 else 450,
        easing = CubicBezierEasing(0.2f, 0.9f, 0.24f, 1f),
    )
    // 585 - 45 = 540, one and a half turns, so the body ends 180° from its closed pose.
    val bodyRot by animateFloatAsState(targetValue = if (open) 585f else 45f, animationSpec = spec, label = "coreBody")
    val glyphRot by animateFloatAsState(targetValue = if (open) 540f else 0f, animationSpec = spec, label = "coreGlyph")
    // The icon swaps as soon as open changes, at the start of the spin.
    val glyph = if (open) GcIconKind.Close else GcIconKind.Plus

    // Padding comes before size, so the core spans CORE + 2 × CORE_M = 62 dp in the Row, the span
    // dockGeom reserves. The body inside is inset a further CORE_M.
    Box(
        modifier = Modifier
            .padding(horizontal = CORE_M.dp)
            .size(CORE.dp)
            .semantics { contentDescription = if (open) "Закрити розділи" else "Усі розділи" }
            .clickableNoRipple(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Body: vertical accent gradient, rounded lg, glow shadow, rotating.
        Box(
            Modifier
                .matchParentSize()
                .padding(CORE_M.dp)
                .graphicsLayer { rotationZ = bodyRot }
                .shadow(
                    elevation = 9.dp,
                    shape = GcRadius.lg,
                    spotColor = c.accent.copy(alpha = 0.5f),
                )
                .clip(GcRadius.lg)
                .background(
                    brush = Brush.verticalGradient(listOf(c.accentHover, c.accent)),
                ),
        )
        // Glyph: rotating, plus when closed and close when open.
        GcIcon(
            kind = glyph,
            tint = c.fgOnAccent,
            size = 21.dp,
            modifier = Modifier.graphicsLayer { rotationZ = glyphRot },
        )
    }
}
