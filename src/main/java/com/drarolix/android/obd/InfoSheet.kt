/*
 * Builds the signal info sheet and its state-band scale. infoSheetBody pulls the entries for one
 * kind out of the live-state maps and runs InfoSheetBody with the caller's composer. InfoSheetBody
 * lays out label, value, extremes, band track, trend, explanation, related chips and pin button.
 * It also works out the track's limits and passes them to InfoSheetDrawLambda for the Canvas,
 * together with the value, the bands and the palette colours. drawBands paints such a track from
 * the same kind of inputs.
 */
package com.drarolix.android.obd

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import com.drarolix.core.obd.DEFAULT_STATE_BANDS
import com.drarolix.core.obd.LiveReading
import com.drarolix.core.obd.OBD_PIDS
import com.drarolix.core.obd.PidKind
import com.drarolix.core.obd.SIGNAL_INFO
import com.drarolix.core.obd.SignalState
import com.drarolix.core.obd.StateBands
import com.drarolix.core.obd.format1
import com.drarolix.core.obd.stateFor
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcSparkline
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

/** Ukrainian label of a built-in signal (the catalogue's), or its name when the catalogue lacks it. */
internal fun pidLabelU(kind: PidKind): String = OBD_PIDS.firstOrNull { it.kind == kind }?.label ?: kind.name

/**
 * Body of the signal info sheet for [kind], run with the composer of [InfoSheetComposeLambda]:
 * the live value and its state, the drawn state bands, the recent trend, the plain-language
 * explanation from [SIGNAL_INFO], the [related] slot (a `@Composable () -> Unit`, the related-signal
 * chips) and a pin toggle ([onPin]).
 *
 * [readings], [history] and [extremes] are [com.drarolix.core.obd.ObdLiveState]'s maps, [bands]
 * the cards' own state bands by kind, [pinned] the kinds pinned to the top of the dashboard.
 * [changedA] and [changedB] are the Compose change flags taken when the lambda was built; the body
 * reads its inputs afresh, so only [changed] is handed on.
 */
@Suppress("UNCHECKED_CAST")
fun infoSheetBody(
    kind: PidKind,
    readings: Map<*, *>,
    history: Map<*, *>,
    extremes: Map<*, *>,
    bands: Map<*, *>,
    pinned: Set<*>,
    related: Function2<*, *, *>,
    onPin: Function0<*>,
    changedA: Int,
    changedB: Int,
    composer: Composer,
    changed: Int,
) {
    // readings is keyed by the kind's name while history, extremes and bands are keyed by the kind
    // itself; a missing entry becomes null and that part of the sheet is left out.
    val body: @Composable () -> Unit = {
        InfoSheetBody(
            kind,
            readings[kind.name] as LiveReading?,
            history[kind] as List<Float>?,
            extremes[kind] as Pair<Float, Float>?,
            bands[kind] as StateBands?,
            kind in pinned,
            related,
            onPin,
        )
    }
    // A composable lambda runs as a (Composer, Int) function; the sheet's composer drives it.
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Every section after the title row depends on data: no reading hides the value line, no extremes
 * the min/max line, no bands the track, fewer than two history points the sparkline, and no
 * SIGNAL_INFO entry the explanation.
 */
@Composable
private fun InfoSheetBody(
    kind: PidKind,
    reading: LiveReading?,
    history: List<Float>?,
    extremes: Pair<Float, Float>?,
    cardBands: StateBands?,
    pinned: Boolean,
    related: Function2<*, *, *>,
    onPin: Function0<*>,
) {
    val c = GcTheme.colors
    val pid = OBD_PIDS.firstOrNull { it.kind == kind }
    val info = SIGNAL_INFO[kind]
    // With no reading, null is passed as the value, so the chip still shows whatever state that
    // gives.
    val state = stateFor(kind, reading?.value, cardBands)
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(pidLabelU(kind), color = c.fg, style = GcTheme.type.title)
            StateChip(state)
        }
        reading?.let { r ->
            Text("${format1(r.value)} ${r.unit}", color = c.fg, style = GcTheme.type.heading)
        }
        extremes?.let { (mn, mx) ->
            Text("мін ${format1(mn.toDouble())} · макс ${format1(mx.toDouble())}", color = c.fgFaint, style = GcTheme.type.caption)
        }
        // The card's own bands win over the defaults, as they do for the card's state.
        (cardBands ?: DEFAULT_STATE_BANDS[kind])?.let { b ->
            // Scale: the finite band edges with a fifth of their span on each side, kept within the
            // PID's physical range.
            val edges = listOf(b.ideal, b.good, b.watch, b.safe)
                .flatMap { listOf(it.start, it.endInclusive) }.filter { kotlin.math.abs(it) < 1e8 }
            // Example: band edges 50, 60, 70, 80, 95, 100, 105 and 110 give a span of 60 and a pad
            // of 12, so the track runs 38 to 122, each end then cut back to the PID's range; edges
            // at 1e8 or beyond (open sides) are left out, and a zero span pads by 0.2.
            val pad = ((edges.max() - edges.min()).takeIf { it > 0 } ?: 1.0) * 0.2
            var lo = edges.min() - pad
            // With no catalogue entry, lo stays unclamped and hi is null, which leaves the upper
            // end to the draw code.
            pid?.let { lo = maxOf(lo, it.min) }
            val loRef = Ref.DoubleRef().apply { element = lo }
            val hi = pid?.let { minOf(edges.max() + pad, it.max) }
            Canvas(
                Modifier.fillMaxWidth().height(14.dp),
                onDraw = InfoSheetDrawLambda(
                    loRef, reading?.value ?: Double.NaN, b, hi,
                    StatePalette.ideal.value.toLong(), StatePalette.good.value.toLong(),
                    StatePalette.watch.value.toLong(), StatePalette.warn.value.toLong(),
                    StatePalette.critical.value.toLong(),
                ),
            )
        }
        history?.takeIf { it.size >= 2 }?.let { GcSparkline(it, height = 40.dp) }
        info?.let { i ->
            InfoPara("Що це", i.whatIsIt)
            InfoPara("Норма", i.typicalRange)
            InfoPara("Навіщо це знати", i.whyItMatters)
            InfoPara("Коли тривожитись", i.whenIssue)
            // The related slot is invoked only when the catalogue lists related signals, so the
            // heading and its chips appear together.
            if (i.relatedPids.isNotEmpty()) {
                Text("Пов'язані сигнали", color = c.fgSubtle, style = GcTheme.type.caption)
                @Suppress("UNCHECKED_CAST")
                (related as @Composable () -> Unit)()
            }
        }
        // The label follows the current pin state; onPin is what flips it.
        GcButton(
            if (pinned) "Відкріпити" else "Закріпити вгорі",
            { onPin() },
            Modifier.fillMaxWidth(),
            GcButtonVariant.Secondary,
        )
    }
}

/**
 * One titled paragraph of the explanation: a caption-style heading over body text.
 */
@Composable
private fun InfoPara(title: String, text: String) {
    val c = GcTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = c.fgSubtle, style = GcTheme.type.caption)
        Text(text, color = c.fg, style = GcTheme.type.body)
    }
}

/**
 * Draws [bands] on a horizontal track from [lo] to [hi] (null: the widest finite band edge plus a
 * fifth of the bands' span): the whole track in [critical], then the safe, watch, good and ideal
 * ranges over it in [warn], [watch], [good] and [ideal] (packed [Color] values). An open side of a
 * band runs to the track's end. A marker sits at [value] in the colour of its state; NaN draws none.
 */
fun drawBands(
    lo: Ref.DoubleRef,
    value: Double,
    bands: StateBands,
    hi: Double?,
    ideal: Long,
    good: Long,
    watch: Long,
    warn: Long,
    critical: Long,
    scope: DrawScope,
) = with(scope) {
    // Example with lo 38 and hi 122: span 84, so a value of 80 lands at (80 − 38) / 84 = 0.5 of
    // the width; values outside the track stick to its edges, which is how an open band side
    // reaches the end.
    val from = lo.element
    // A null hi is worked out like the sheet's scale: the largest finite edge plus a fifth of the
    // finite edges' span.
    val to = hi ?: run {
        val edges = listOf(bands.ideal, bands.good, bands.watch, bands.safe)
            .flatMap { listOf(it.start, it.endInclusive) }.filter { kotlin.math.abs(it) < 1e8 }
        edges.max() + ((edges.max() - edges.min()).takeIf { it > 0 } ?: 1.0) * 0.2
    }
    // When hi is not above lo, a span of 1 keeps the division finite.
    val span = (to - from).takeIf { it > 0 } ?: 1.0
    fun x(v: Double): Float = (((v - from) / span).coerceIn(0.0, 1.0) * size.width).toFloat()
    val h = size.height
    val r = CornerRadius(h / 2f)
    drawRoundRect(Color(critical.toULong()), Offset.Zero, Size(size.width, h), r)
    // Bands are painted in the order safe, watch, good, ideal, each over those before it, so where
    // they overlap the later band shows; one that clamps to zero width is skipped.
    listOf(bands.safe to warn, bands.watch to watch, bands.good to good, bands.ideal to ideal).forEach { (range, col) ->
        val x0 = x(range.start)
        val x1 = x(range.endInclusive)
        if (x1 > x0) drawRoundRect(Color(col.toULong()), Offset(x0, 0f), Size(x1 - x0, h), r)
    }
    if (!value.isNaN()) {
        // Any state other than the four named ones takes the critical colour.
        val col = when (bands.classify(value)) {
            SignalState.IDEAL -> ideal
            SignalState.GOOD -> good
            SignalState.WATCH -> watch
            SignalState.WARN -> warn
            else -> critical
        }
        val cx = x(value)
        // A white disc of radius 0.75 h under a coloured one of radius 0.5 h leaves a white ring a
        // quarter of the track's height wide around the marker.
        drawCircle(Color.White, radius = h * 0.75f, center = Offset(cx, h / 2f))
        drawCircle(Color(col.toULong()), radius = h * 0.5f, center = Offset(cx, h / 2f))
    }
}
