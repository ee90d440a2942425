/*
 * Shows the car's organism graph fullscreen, with an overlay of title, legend, zoom buttons and a
 * hint over the graph. FullscreenOrganismContent keeps the zoom scale and pan offset as remembered
 * state. It passes both into OrganismGraphView with callbacks that write back, so the view and the
 * overlay buttons change the same values. The subtitle counts nodes and broken edges and picks
 * Ukrainian noun forms through plural. FullscreenOrganismDialog puts the same content in a dialog
 * that is not held to the platform's default width. Private composables below draw the legend, the
 * round buttons and their Canvas line glyphs.
 */
package com.drarolix.ui.organism

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Fullscreen organism graph with zoom controls, a legend and a close button.
 */
@Composable
fun FullscreenOrganismContent(
    graph: OrganismGraph = demoCarGraph(),
    onClose: () -> Unit = {},
    initialSelected: Int? = null,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    // Scale and offset are remembered without keys, so they survive recomposition and stay as they
    // are if a different graph is passed in; only the reset button puts both back to their start
    // values.
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Keyed on the graph instance, so the broken-edge count is recomputed only when a different
    // graph object arrives, not on every zoom or pan recomposition.
    val broken = remember(graph) { graph.edges.count { it.broken } }

    GcScreen(modifier) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // As the first child of the Box, the graph is drawn underneath; the top bar, zoom
            // column and hint that follow are painted above it.
            OrganismGraphView(
                graph = graph,
                modifier = Modifier.fillMaxSize(),
                userScale = scale,
                onUserScale = { scale = it },
                userOffset = offset,
                onUserOffset = { offset = it },
                initialSelected = initialSelected,
            )

            // ── Top bar: title + close ────────────────────────────────────────
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(GcSpace.lg),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the title column all the width the close button leaves, which
                // pushes the button to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("Організм авто", color = c.fg, style = GcTheme.type.heading)
                    // For 5 nodes and no broken edges this reads "5 вузлів · усі зв'язки цілі";
                    // with 2 broken edges the part after the dot becomes "2 розриви зв'язку". The
                    // whole if/else is the right operand of the string +.
                    Text(
                        "${graph.nodes.size} ${plural(graph.nodes.size, "вузол", "вузли", "вузлів")} · " +
                            if (broken > 0) "$broken ${plural(broken, "розрив", "розриви", "розривів")} зв'язку"
                            else "усі зв'язки цілі",
                        color = c.fgSubtle,
                        style = GcTheme.type.caption,
                    )
                    Spacer(Modifier.height(GcSpace.md))
                    Legend()
                }
                GlassIconButton(onClick = onClose) { CloseGlyph() }
            }

            // ── Zoom controls (glass, bottom-end) ─────────────────────────────
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(GcSpace.lg),
                verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                // Each tap multiplies by 1.3, capped at 5. Since 1.3 × 0.77 ≈ 1.001, one zoom-in
                // followed by one zoom-out lands almost back at the previous scale. These bounds
                // apply to button taps only; values passed through onUserScale are stored as given.
                GlassIconButton(onClick = { scale = (scale * 1.3f).coerceAtMost(5f) }) { PlusGlyph() }
                // From scale 1, taps give 0.77, about 0.593 and about 0.456; the next tap's 0.351
                // is raised to the 0.4 floor.
                GlassIconButton(onClick = { scale = (scale * 0.77f).coerceAtLeast(0.4f) }) { MinusGlyph() }
                // Scale and offset are reset together, so the graph returns to its unzoomed,
                // unpanned position.
                GlassIconButton(onClick = { scale = 1f; offset = Offset.Zero }) { ResetGlyph() }
            }

            // ── Hint (bottom-center) ──────────────────────────────────────────
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = GcSpace.xl)
                    .clip(GcRadius.pill)
                    .background(c.surfaceRaised.copy(alpha = 0.92f))
                    .border(1.dp, c.line, GcRadius.pill)
                    .padding(horizontal = GcSpace.md, vertical = GcSpace.xs),
            ) {
                Text(
                    "Тягни, щоб рухати · щипок, щоб масштабувати · торкнись вузла",
                    color = c.fgSubtle,
                    style = GcTheme.type.caption,
                )
            }
        }
    }
}

@Composable
fun FullscreenOrganismDialog(
    graph: OrganismGraph = demoCarGraph(),
    onClose: () -> Unit,
) {
    // Dismissing the dialog goes to the same onClose as the close button, so the caller sees one
    // close path.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        FullscreenOrganismContent(graph = graph, onClose = onClose, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Picks the Ukrainian noun form for a count from its last two digits: 1 and 21 give one, 3 and 24
 * give few, and 0, 5, 11 and 112 give many.
 */
private fun plural(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // This check must come first; otherwise 11 would match mod10 == 1 and get the singular,
        // and 12 to 14 would get the few form.
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}

@Composable
private fun Legend() {
    val c = GcTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The four dots pair theme colors with status labels, from most severe to no data.
        LegendDot(c.danger, "Критично")
        LegendDot(c.accent, "Наглядати")
        LegendDot(c.success, "Норма")
        LegendDot(c.fgFaint, "Немає даних")
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    val c = GcTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 7dp circle filled with the given color, set 5dp before its label.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(label, color = c.fgSubtle, style = GcTheme.type.caption)
    }
}

@Composable
private fun GlassIconButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = GcTheme.colors
    // A 44dp circle with a vertical gradient from surfaceRaised to surface and a 1dp outline; taps
    // go through clickableNoRipple, and the glyph is centred inside.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(listOf(c.surfaceRaised, c.surface)),
            )
            .border(1.dp, c.line, CircleShape)
            .clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun CloseGlyph() {
    val c = GcTheme.colors
    Canvas(Modifier.size(16.dp)) {
        // s is the canvas's shorter side, so each glyph is drawn in a square and its points are
        // set as fractions of s; the 2f stroke width is in pixels.
        val s = size.minDimension
        // The two diagonals run from 20% to 80% of s and cross at the centre to form an X.
        drawLine(c.fgSubtle, Offset(s * 0.2f, s * 0.2f), Offset(s * 0.8f, s * 0.8f), 2f, cap = StrokeCap.Round)
        drawLine(c.fgSubtle, Offset(s * 0.8f, s * 0.2f), Offset(s * 0.2f, s * 0.8f), 2f, cap = StrokeCap.Round)
    }
}

@Composable
private fun PlusGlyph() {
    val c = GcTheme.colors
    Canvas(Modifier.size(16.dp)) {
        val s = size.minDimension
        // The vertical and horizontal bars both span 15% to 85% of s and meet at the centre.
        drawLine(c.fg, Offset(s * 0.5f, s * 0.15f), Offset(s * 0.5f, s * 0.85f), 2f, cap = StrokeCap.Round)
        drawLine(c.fg, Offset(s * 0.15f, s * 0.5f), Offset(s * 0.85f, s * 0.5f), 2f, cap = StrokeCap.Round)
    }
}

@Composable
private fun MinusGlyph() {
    val c = GcTheme.colors
    Canvas(Modifier.size(16.dp)) {
        val s = size.minDimension
        // The same horizontal bar as in PlusGlyph, so plus and minus line up.
        drawLine(c.fg, Offset(s * 0.15f, s * 0.5f), Offset(s * 0.85f, s * 0.5f), 2f, cap = StrokeCap.Round)
    }
}

@Composable
private fun ResetGlyph() {
    val c = GcTheme.colors
    // Four corner brackets (fit-to-screen)
    Canvas(Modifier.size(16.dp)) {
        val s = size.minDimension
        // p is each corner's inset and l is where its arms end, so every arm is 0.12·s long; on a
        // 32px canvas that is about 7.0px to 10.9px, an arm of about 3.8px.
        val p = s * 0.22f
        val l = s * 0.34f
        val w = 2f
        val col = c.fgSubtle
        // Each pair of lines is one corner: one horizontal arm and one vertical arm from the same
        // point. The s - p terms mirror the top-left corner to the other three.
        drawLine(col, Offset(p, p), Offset(l, p), w, cap = StrokeCap.Round)
        drawLine(col, Offset(p, p), Offset(p, l), w, cap = StrokeCap.Round)
        drawLine(col, Offset(s - p, p), Offset(s - l, p), w, cap = StrokeCap.Round)
        drawLine(col, Offset(s - p, p), Offset(s - p, l), w, cap = StrokeCap.Round)
        drawLine(col, Offset(p, s - p), Offset(l, s - p), w, cap = StrokeCap.Round)
        drawLine(col, Offset(p, s - p), Offset(p, s - l), w, cap = StrokeCap.Round)
        drawLine(col, Offset(s - p, s - p), Offset(s - l, s - p), w, cap = StrokeCap.Round)
        drawLine(col, Offset(s - p, s - p), Offset(s - p, s - l), w, cap = StrokeCap.Round)
    }
}
