/*
 * Draws gauge widgets for single numeric signal readings, pairing each number with a Canvas
 * drawing. Several of them turn the value into a clamped fraction (0 to 1, or -1 to 1 for the
 * bipolar bar) and animate it with a spring, so the drawing eases toward each new reading while
 * the text updates at once. Colours come from GcTheme.colors and StatePalette, with stateColor
 * choosing by SignalState. formatValue formats the number shown by most widgets. The functions
 * share no state; each draws only from its own arguments and theme.
 */
package com.drarolix.android.obd

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.SignalState
import com.drarolix.ui.components.GcSparkline
import com.drarolix.ui.theme.GcTheme
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// Type-specific gauge visualisations.

private fun formatValue(v: Double): String {
    // Rounds to one decimal place by scaling, rounding and dividing back: 3.14 gives 31.4, then
    // 31, then 3.1. A NaN value makes roundToInt throw.
    val r = (v * 10).roundToInt() / 10.0
    // Whole numbers drop the trailing ".0": 12.0 shows as "12" and 3.1 stays "3.1". The 1e-9
    // tolerance absorbs floating-point error from the division above.
    return if (abs(r - r.roundToInt().toDouble()) < 1e-9) r.roundToInt().toString() else r.toString()
}

/** 270° arc gauge with a redline zone past [redline]. */
@Composable
internal fun RadialGaugeViz(
    value: Double, max: Double, redline: Double?, unit: String,
    over: Boolean, modifier: Modifier,
) {
    val c = GcTheme.colors
    // The scale is floored at 1, so every later division by m has a positive divisor even when max
    // is zero or negative.
    val m = max.coerceAtLeast(1.0).toFloat()
    // With no redline, the zone starts at 85% of the scale: max 8000 gives 6800. The value is
    // clamped into 0..m, so the zone's sweep is never negative.
    val r = (redline?.toFloat() ?: (0.85f * m)).coerceIn(0f, m)
    // The target fraction is clamped to 0..1: value 4000 on max 8000 gives 0.5, and 9000 gives 1.
    val target = (value.toFloat() / m).coerceIn(0f, 1f)
    val frac by animateFloatAsState(target, spring(0.82f, 200f), label = "rad")
    val arcCol = if (over) StatePalette.critical else c.accent
    // Canvas angles run clockwise from three o'clock, so starting at 135° and sweeping 270° leaves
    // a 90° gap centred at the bottom.
    val start = 135f
    val sweep = 270f

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 16.dp.toPx()
            // Half the stroke width is added to the padding so the thick arc stays inside the
            // canvas, plus an 8dp margin.
            val pad = stroke / 2f + 8.dp.toPx()
            // The arc sits in a square sized to the smaller side, so it stays circular on a
            // non-square canvas.
            val s = min(size.width, size.height) - pad * 2
            val topLeft = Offset((size.width - s) / 2f, (size.height - s) / 2f)
            val box = Size(s, s)
            val center = Offset(topLeft.x + s / 2f, topLeft.y + s / 2f)
            val radius = s / 2f

            // base track
            drawArc(c.surfaceInset, start, sweep, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
            // redline zone
            drawArc(StatePalette.critical.copy(alpha = 0.26f), start + (r / m) * sweep,
                sweep - (r / m) * sweep, false, topLeft, box, style = Stroke(stroke))
            // value arc
            val f2 = frac.coerceIn(0f, 1f)
            // The value arc is drawn only once the fraction is positive, so an empty gauge shows
            // just the track and the redline zone. With redline 6800 of 8000, the zone starts at
            // 135 + 0.85 × 270 = 364.5° and sweeps the last 40.5°.
            if (f2 > 0f) {
                drawArc(arcCol, start, sweep * f2, false, topLeft, box,
                    style = Stroke(stroke, cap = StrokeCap.Round))
            }
            // tick marks every 1000
            val majors = (m / 1000f).toInt()
            // One tick is drawn per 1000 units, counting from zero: max 8000 gives nine ticks at t
            // = 0..8. A max below 1000 gives only the tick at the start.
            for (t in 0..majors) {
                val fr = t * 1000f / m
                if (fr > 1f) break
                // Each tick takes its angle from its fraction along the 270° sweep. Cosine and
                // sine give its direction from the centre.
                val ang = Math.toRadians((start + sweep * fr).toDouble())
                val a = (Math.cos(ang) ).toFloat(); val b = (Math.sin(ang)).toFloat()
                // Ticks lie just inside the track, from 2dp to 8dp inward from the stroke's inner
                // edge.
                val r1 = radius - stroke - 2.dp.toPx()
                val r2 = r1 - 6.dp.toPx()
                drawLine(
                    c.fgFaint,
                    Offset(center.x + a * r2, center.y + b * r2),
                    Offset(center.x + a * r1, center.y + b * r1),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The number is truncated, not rounded: 7999.9 shows as 7999. It turns
            // critical-coloured with the arc when over is set.
            Text("${value.toInt()}", color = if (over) StatePalette.critical else c.fg,
                style = GcTheme.type.display.copy(fontWeight = FontWeight.Bold))
            Text(unit, color = c.fgFaint, style = GcTheme.type.caption)
        }
    }
}

/** Thermometer bar with an ideal band and a critical zone. */
@Composable
internal fun ThermometerViz(
    value: Double, min: Double, max: Double, state: SignalState, unit: String, modifier: Modifier,
) {
    val c = GcTheme.colors
    val col = stateColor(state)
    // The value is mapped across min..max, with the span floored at 1: min 50, max 130, value 90
    // gives 40 / 80 = 0.5.
    val t = (((value - min) / (max - min).coerceAtLeast(1.0)).coerceIn(0.0, 1.0)).toFloat()
    val tf by animateFloatAsState(t, spring(0.9f, 200f), label = "thermo")
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            Text(formatValue(value), color = if (state == SignalState.CRITICAL) col else c.fg,
                style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
            Text(unit, color = c.fgFaint, style = GcTheme.type.caption, modifier = Modifier.padding(bottom = 3.dp))
        }
        // The ideal band (30% to 65% of the width) and the critical zone (the last 14%) are fixed
        // shares of the width. They do not depend on min, max or state.
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val h = size.height
            val r = h / 2f
            drawRoundRect(c.surfaceInset, Offset.Zero, Size(size.width, h), CornerRadius(r))
            // Ideal band (30–65%)
            drawRoundRect(StatePalette.ideal.copy(alpha = 0.35f), Offset(size.width * 0.3f, 0f),
                Size(size.width * 0.35f, h), CornerRadius(r))
            // Critical zone
            drawRoundRect(StatePalette.critical.copy(alpha = 0.3f),
                Offset(size.width * 0.86f, 0f), Size(size.width * 0.14f, h), CornerRadius(r))
            // thumb
            val x = (r + (size.width - h) * tf).coerceIn(r, size.width - r)
            // The thumb centre runs from r to width − r, so the thumb never crosses the bar's
            // rounded ends. For width 200 and height 14, tf 0.5 gives 7 + 186 × 0.5 = 100.
            drawCircle(col, radius = r + 1.dp.toPx(), center = Offset(x, r))
            // Three stacked circles form a ring: a state-coloured disc 1dp wider than the bar, a
            // surface-coloured disc, then a smaller state-coloured dot.
            drawCircle(c.surface, radius = r - 3.dp.toPx(), center = Offset(x, r))
            drawCircle(col, radius = r - 5.dp.toPx(), center = Offset(x, r))
        }
    }
}

/** Progress ring for a 0–100 value. */
@Composable
internal fun RingViz(value: Double, state: SignalState, unit: String, modifier: Modifier) {
    val c = GcTheme.colors
    // A GOOD state uses the theme accent. Every other state uses its state colour.
    val col = if (state == SignalState.GOOD) c.accent else stateColor(state)
    // A value of 73 fills 0.73 of the ring. Values outside 0..100 are clamped, but the text still
    // shows the raw rounded value.
    val frac = (value / 100.0).coerceIn(0.0, 1.0).toFloat()
    val f by animateFloatAsState(frac, spring(stiffness = 200f), label = "ring")
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 12.dp.toPx()
            val s = min(size.width, size.height) - stroke - 8.dp.toPx()
            val topLeft = Offset((size.width - s) / 2f, (size.height - s) / 2f)
            val box = Size(s, s)
            // A start angle of −90° begins both arcs at twelve o'clock. The full track is drawn
            // first and the progress arc is drawn over it.
            drawArc(c.surfaceInset, -90f, 360f, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
            drawArc(col, -90f, 360f * f, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${value.roundToInt()}", color = c.fg, style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
            // A blank unit falls back to a percent sign.
            Text(unit.ifBlank { "%" }, color = c.fgFaint, style = GcTheme.type.caption)
        }
    }
}

/** Centre-zero bipolar bar. */
@Composable
internal fun BipolarViz(value: Double, range: Double, state: SignalState, unit: String, modifier: Modifier) {
    val c = GcTheme.colors
    // Both IDEAL and GOOD use the accent colour. Only other states take their state colour.
    val col = if (state == SignalState.IDEAL || state == SignalState.GOOD) c.accent else stateColor(state)
    // The value is scaled by range and clamped to −1..1: range 10 and value −2.5 give −0.25.
    val frac = (value / range).coerceIn(-1.0, 1.0).toFloat()
    val f by animateFloatAsState(frac, spring(stiffness = 200f), label = "bip")
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A plus sign is added only for zero and positive values, since formatValue already keeps
        // the minus. The unit follows the number with no space.
        Text((if (value >= 0) "+" else "") + formatValue(value) + unit,
            color = if (state == SignalState.CRITICAL) col else c.fg,
            style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val h = size.height
            val mid = size.width / 2f
            drawRoundRect(c.surfaceInset, Offset.Zero, Size(size.width, h), CornerRadius(h / 2f))
            // ideal band around 0
            drawRect(StatePalette.ideal.copy(alpha = 0.28f), Offset(size.width * 0.36f, 0f), Size(size.width * 0.28f, h))
            // centre line
            drawLine(c.fgFaint, Offset(mid, 0f), Offset(mid, h), strokeWidth = 1.5.dp.toPx())
            // bar
            val w2 = abs(f) * (size.width / 2f - 2.dp.toPx())
            // A positive or zero fraction grows the bar rightward from the centre line, and a
            // negative one grows it leftward. At full scale the bar stops 2dp short of the edge.
            // The bar is inset 3dp at top and bottom.
            if (f >= 0) drawRoundRect(col, Offset(mid, 3.dp.toPx()), Size(w2, h - 6.dp.toPx()), CornerRadius(3.dp.toPx()))
            else drawRoundRect(col, Offset(mid - w2, 3.dp.toPx()), Size(w2, h - 6.dp.toPx()), CornerRadius(3.dp.toPx()))
        }
    }
}

/** Big number with a trend arrow and a sparkline. */
@Composable
internal fun BigNumViz(
    value: Double, unit: String, history: List<Float>, state: SignalState, modifier: Modifier,
) {
    val c = GcTheme.colors
    // The trend is the change between the last two history samples. With fewer than two samples it
    // is 0 and no arrow is shown.
    val trend = when {
        history.size >= 2 -> (history.last() - history[history.size - 2])
        else -> 0f
    }
    val valCol = if (state == SignalState.CRITICAL) stateColor(state) else c.fg
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            Text(formatValue(value), color = valCol,
                style = GcTheme.type.display.copy(fontWeight = FontWeight.Bold))
            Text(unit, color = c.fgFaint, style = GcTheme.type.caption, modifier = Modifier.padding(bottom = 6.dp))
            // Changes of 0.01 or less show no arrow. A rise shows an up arrow in the warn colour,
            // and a fall shows a down arrow in the ideal colour.
            if (abs(trend) > 0.01f) {
                val sign = if (trend > 0) "▲" else "▼"
                val tcol = if (trend > 0) StatePalette.warn else StatePalette.ideal
                Text(sign, color = tcol, style = GcTheme.type.caption, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
        // The sparkline needs at least two points. Otherwise an empty 30dp box takes the same
        // height.
        if (history.size >= 2) {
            GcSparkline(history, height = 30.dp)
        } else {
            Box(Modifier.height(30.dp))
        }
    }
}

/** Battery icon filled between 11 V and 15 V. */
@Composable
internal fun BatteryViz(value: Double, state: SignalState, modifier: Modifier) {
    val c = GcTheme.colors
    val col = stateColor(state)
    // The fill maps 11 V to empty and 15 V to full, so 13 V fills half. Unlike the other gauges,
    // this fill is not animated.
    val frac = (((value - 11.0) / 4.0).coerceIn(0.0, 1.0)).toFloat()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.height(38.dp).fillMaxWidth(0.42f)) {
            // The body leaves 6dp on the right for the terminal nub drawn after it.
            val bw = size.width - 6.dp.toPx()
            val bh = size.height
            drawRoundRect(Color.Transparent, Offset.Zero, Size(bw, bh))
            drawRoundRect(c.line, Offset.Zero, Size(bw, bh), CornerRadius(4.dp.toPx()), style = Stroke(2.dp.toPx()))
            // terminal
            drawRoundRect(c.line, Offset(bw, bh * 0.3f), Size(6.dp.toPx(), bh * 0.4f), CornerRadius(2.dp.toPx()))
            // fill left to right
            val pad = 4.dp.toPx()
            // The fill is inset 4dp inside the outline and grows from the left in proportion to
            // frac.
            drawRoundRect(col, Offset(pad, pad),
                Size((bw - pad * 2) * frac, bh - 2 * pad), CornerRadius(2.dp.toPx()))
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(formatValue(value), color = if (state == SignalState.CRITICAL) col else c.fg,
                style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
            // The unit label is fixed here, not taken from a parameter.
            Text("В", color = c.fgFaint, style = GcTheme.type.caption)
        }
    }
}

/** Flow streams. */
@Composable
internal fun FlowViz(value: Double, unit: String, modifier: Modifier) {
    val c = GcTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            Text(formatValue(value), color = c.fg, style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
            Text(unit, color = c.fgFaint, style = GcTheme.type.caption, modifier = Modifier.padding(bottom = 3.dp))
        }
        // The stream pattern and arrow are the same for every value. Only the number above them
        // changes.
        Canvas(Modifier.fillMaxWidth().height(20.dp)) {
            val y1 = size.height * 0.35f
            val y2 = size.height * 0.7f
            var x = 0f
            // Each 16dp step draws an 8dp dash on the upper line and another 8dp dash on the lower
            // line, shifted 4dp right. This staggers the two streams.
            while (x < size.width) {
                drawLine(c.accent.copy(alpha = 0.75f), Offset(x, y1), Offset(x + 8.dp.toPx(), y1),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                drawLine(c.accent.copy(alpha = 0.5f), Offset(x + 4.dp.toPx(), y2), Offset(x + 12.dp.toPx(), y2),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                x += 16.dp.toPx()
            }
            // arrow tip at right
            val tip = size.width * 0.82f
            // The triangle's flat side is at 82% of the width and reaches 5dp beyond both stream
            // lines. Its point lies 8dp to the right, halfway between them.
            val path = Path().apply {
                moveTo(tip, y1 - 5.dp.toPx()); lineTo(tip + 8.dp.toPx(), (y1 + y2) / 2f); lineTo(tip, y2 + 5.dp.toPx())
            }
            // With no style given, drawPath fills the triangle.
            drawPath(path, c.accent)
        }
    }
}

/** Voltage readout with a decorative sine curve. */
@Composable
internal fun LambdaViz(value: Double, modifier: Modifier) {
    val c = GcTheme.colors
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${formatValue(value)} В", color = c.fg, style = GcTheme.type.title.copy(fontWeight = FontWeight.Bold))
        Canvas(Modifier.fillMaxWidth().height(30.dp)) {
            val h = size.height
            val midY = h / 2f
            val path = Path()
            // The curve uses 41 points (0..40) spread across the width.
            val steps = 40
            for (i in 0..steps) {
                val x = size.width * i / steps
                // The sine uses 0.6 radians per step, so it spans 24 radians, about 3.8 periods.
                // Its height is 40% of the canvas above and below the middle. The curve is fixed
                // and ignores value.
                val y = midY - (h * 0.4f) * sin(i * 0.6f)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, StatePalette.ideal, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
        }
        Text("багата ↔ бідна", color = c.fgFaint, style = GcTheme.type.caption)
    }
}
