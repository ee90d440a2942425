package com.drarolix.ui.organism

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Граф організму: вузли + зв'язки. */
data class OrganismGraph(val nodes: List<OrganismNode>, val edges: List<OrganismEdge>)

/** State-colour of a node. */
private fun nodeColor(c: GcColors, h: NodeHealth): Color = when (h) {
    NodeHealth.Idle -> c.fgFaint
    NodeHealth.Ok -> c.success
    NodeHealth.Watch -> c.accent
    NodeHealth.Critical -> c.danger
}

/**
 * The force-directed organism graph.
 *
 * The layout is settled once per [graph], fitted to the canvas, and drawn as edges, nodes
 * and labels. Pinch-zoom/pan are reported to the caller; a tap selects the nearest node
 * (tapping it again clears the selection) and shows its detail chip.
 */
@Composable
fun OrganismGraphView(
    graph: OrganismGraph,
    modifier: Modifier = Modifier,
    // pan/zoom are held by the caller
    userScale: Float,
    onUserScale: (Float) -> Unit,
    userOffset: Offset,
    onUserOffset: (Offset) -> Unit,
    // initial value of `selected`
    initialSelected: Int? = null,
) {
    val c = GcTheme.colors
    val measurer = rememberTextMeasurer()

    // The layout runs in a fixed 1000×1000 world space. It is re-settled only when graph changes,
    // not on resize, pan or zoom.
    val layout = remember(graph) {
        OrganismLayout(graph, 1000f, 1000f).also { it.settle() }
    }
    // Bounding box of all settled node positions in world space, computed once per settled
    // layout. fitTransform() below fits THIS — not the fixed 1000×1000 layout extent — so the
    // graph fills the space the canvas actually has.
    val bbox = remember(layout) {
        // The bounds start at opposite extremes so the first node sets both min and max.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (nn in layout.nodes) {
            minX = minOf(minX, nn.x); minY = minOf(minY, nn.y)
            maxX = maxOf(maxX, nn.x); maxY = maxOf(maxY, nn.y)
        }
        Rect(minX, minY, maxX, maxY)
    }
    // null = nothing selected; else the index of the selected node.
    var selected by remember { mutableStateOf(initialSelected) }
    // The pulse stays at 1 while anything is selected, so moving the selection to another node
    // does not replay the animation.
    val selectPulse by animateFloatAsState(if (selected != null) 1f else 0f, GcTheme.motion.snappy(), label = "sel")

    val labelStyle = TextStyle(fontSize = 10.sp, fontFamily = GcTheme.type.caption.fontFamily)

    val gestureModifier = modifier
        .pointerInput(Unit) {
            detectTransformGestures { _, pan, zoom, _ ->
                onUserScale((userScale * zoom).coerceIn(0.4f, 5f))
                onUserOffset(userOffset + pan)
            }
        }
        // Keyed on the layout so a new layout gets a fresh tap handler.
        .pointerInput(layout) {
            detectTapGestures { tap ->
                val fit = fitTransform(bbox, size.width.toFloat(), size.height.toFloat(), userScale, userOffset)
                var best: Int? = null
                var bestD = Float.MAX_VALUE
                // Same radius as the draw loop, plus a touch margin.
                layout.nodes.forEachIndexed { i, nn ->
                    val sp = fit.apply(nn.x, nn.y)
                    // Squared distances are compared against r², so no square root is taken.
                    val d = (sp - tap).getDistanceSquared()
                    // The 16px margin is in screen pixels, so small nodes stay tappable at any
                    // zoom.
                    val r = layout.radius(i) * fit.scale + 16f   // hit-test in screen px
                    // When hit areas overlap, the node whose centre is closest wins.
                    if (d < r * r && d < bestD) { bestD = d; best = i }
                }
                // Tapping the selected node again clears it. A tap that hits no node gives null,
                // which also clears any selection.
                selected = if (best == selected) null else best   // toggle
            }
        }

    Box(modifier = gestureModifier) {
        Canvas(Modifier.fillMaxSize()) {
            val fit = fitTransform(bbox, size.width, size.height, userScale, userOffset)

            // Edges: broken ones dashed in danger colour, others tinted by correlation.
            for (e in layout.edges) {
                val a = layout.nodes[e.a]
                val b = layout.nodes[e.b]
                val p1 = fit.apply(a.x, a.y)
                val p2 = fit.apply(b.x, b.y)
                // With nothing selected every edge is in focus. Otherwise only edges touching the
                // selected node are.
                val focus = selected == null || selected == e.a || selected == e.b
                if (e.broken) {
                    // The wide faint stroke draws a halo under the dashed line. Its alpha is 0.18
                    // in focus and about 0.063 out of focus.
                    drawLine(
                        c.danger.copy(alpha = (if (focus) 1f else 0.35f) * 0.18f),
                        p1, p2, strokeWidth = 7f,
                    )
                    drawLine(
                        c.danger.copy(alpha = if (focus) 0.95f else 0.3f),
                        p1, p2, strokeWidth = 2.4f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 9f)),
                    )
                    continue
                }
                // With corr=1 the colour moves 35% toward accent, alpha is 0.68 and width is 2.4.
                // With corr=0 it stays the line colour with alpha 0.18 and width 0.7.
                val col = lerp(c.line, c.accent, e.corr * 0.35f)
                    .copy(alpha = (e.corr * 0.5f + 0.18f) * (if (focus) 1f else 0.22f))
                drawLine(col, p1, p2, strokeWidth = e.corr * 1.7f + 0.7f)
            }

            // Nodes: glow for non-idle, selection ring, body, outline and core.
            layout.nodes.forEachIndexed { i, nn ->
                val p = fit.apply(nn.x, nn.y)
                val col = nodeColor(c, nn.node.health)
                val r = layout.radius(i) * fit.scale
                val isSel = selected == i
                val focus = selected == null || isSel
                if (nn.node.health != NodeHealth.Idle) {
                    // Pulsing nodes get a wider glow, 3.4× the radius instead of 2.4×.
                    val glowR = r * (if (nn.node.pulsing) 3.4f else 2.4f)
                    drawCircle(
                        Brush.radialGradient(
                            listOf(col.copy(alpha = (if (focus) 1f else 0.3f) * 0.34f), Color.Transparent),
                            center = p,
                            radius = glowR,
                        ),
                        radius = glowR,
                        center = p,
                    )
                }
                if (isSel) {
                    // The ring sits 6px outside the body and grows another 2px as the pulse
                    // reaches 1.
                    drawCircle(
                        c.accent.copy(alpha = 0.9f),
                        radius = r + 6f + selectPulse * 2f,
                        center = p,
                        style = Stroke(width = 2f),
                    )
                }
                // The opaque surface fill covers the edge ends under the node. This works because
                // edges are drawn before nodes, and labels after both.
                drawCircle(c.surface, radius = r, center = p)
                drawCircle(col.copy(alpha = if (focus) 0.95f else 0.4f), radius = r, center = p, style = Stroke(width = 2f))
                drawCircle(col.copy(alpha = if (focus) 0.5f else 0.2f), radius = r * 0.5f, center = p)
            }

            // Labels below each node; critical/watch/selected ones get a backing pill.
            layout.nodes.forEachIndexed { i, nn ->
                val p = fit.apply(nn.x, nn.y)
                val r = layout.radius(i) * fit.scale
                val focus = selected == null || selected == i
                val measured = measurer.measure(nn.node.label, labelStyle)
                // Labels are centred horizontally on the node and start 5px below its rim.
                val tx = p.x - measured.size.width / 2f
                val ty = p.y + r + 5f
                val highlight = nn.node.health == NodeHealth.Critical ||
                    nn.node.health == NodeHealth.Watch ||
                    selected == i
                // Dimmed nodes never get a pill, even when critical or watched.
                if (highlight && focus) {
                    val pad = 4f
                    drawRoundRect(
                        c.surfaceRaised.copy(alpha = 0.9f),
                        topLeft = Offset(tx - pad, ty - 1f),
                        size = Size(measured.size.width + 2 * pad, measured.size.height + 2f),
                        cornerRadius = CornerRadius(5f, 5f),
                    )
                }
                // Branch order matters here: selection overrides dimming, and dimming overrides
                // the health colour.
                val fg = when {
                    selected == i -> c.fg
                    !focus -> c.fgFaint.copy(alpha = 0.5f)
                    nn.node.health == NodeHealth.Critical -> c.danger
                    nn.node.health == NodeHealth.Watch -> c.accent
                    else -> c.fgSubtle
                }
                drawText(measured, fg, Offset(tx, ty))
            }
        }
        // The chip is laid over the canvas at the bottom left and reads the node at the selected
        // index.
        selected?.let { idx ->
            val nn = layout.nodes[idx].node
            NodeDetailChip(nn, Modifier.align(Alignment.BottomStart).padding(GcSpace.md))
        }
    }
}

/** World-space → screen-space: fits [bbox] into the canvas with a fixed padding, applies the
 *  user's pinch scale, centres, then pans by [userOffset]. The same transform drives the
 *  nodes, the labels and the hit-test. */
private fun fitTransform(bbox: Rect, w: Float, h: Float, userScale: Float, userOffset: Offset): FitTransform {
    val pad = 70f
    // The 1f floor stops a division by zero when every node shares an x or y, as with a single
    // node. It also keeps the scale finite for the inverted box of an empty layout.
    val bw = maxOf(bbox.width, 1f)
    val bh = maxOf(bbox.height, 1f)
    // The smaller ratio fits the whole box on both axes. With w=1000, h=800 and a 500×300 box,
    // this gives min(860/500, 660/300) = 1.72.
    val base = minOf((w - pad * 2) / bw, (h - 2 * pad) / bh)
    val scale = base * userScale
    // This maps the box centre to the canvas centre before the pan is added. For example, left=0,
    // bw=500 and scale=1.72 with w=1000 give dx = 500 − 430 = 70.
    val dx = w / 2f - (bbox.left + bw / 2f) * scale + userOffset.x
    val dy = h / 2f - (bbox.top + bh / 2f) * scale + userOffset.y
    return FitTransform(scale, dx, dy)
}

/** Chip with the selected node's label and its health in words. */
@Composable
private fun NodeDetailChip(node: OrganismNode, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val (tone, word) = when (node.health) {
        NodeHealth.Idle -> c.fgFaint to "Немає даних"
        NodeHealth.Ok -> c.success to "У нормі"
        NodeHealth.Watch -> c.accent to "Під наглядом"
        NodeHealth.Critical -> c.danger to "Критично"
    }
    Box(modifier.clip(GcRadius.lg).background(c.surfaceRaised.copy(alpha = 0.96f))) {
        Row(
            Modifier.padding(horizontal = GcSpace.md, vertical = GcSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(tone))
            Column {
                Text(node.label, color = c.fg, style = GcTheme.type.label)
                Text(word, color = tone, style = GcTheme.type.caption)
            }
        }
    }
}
