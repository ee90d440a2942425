/*
 * Shows OBD diagnostics for the active vehicle. `LiveObdHub` either shows the caller's scanner
 * slot under a back pill, or builds a suspend loader that it hands to `LiveLoader`. `LiveLoader`
 * passes the loaded `ObdHubData` and a reload callback to `ObdHubScreen`. The `showScanner` flag
 * is the state the two views share: the hub's scanner button sets it through `onScanner`, and the
 * back pill clears it. `ObdHubScreen` stacks the latest scan, deduplicated trouble codes, health
 * bars, the ledger with recent sessions and an optional Torque CSV import, whose result lives only
 * in local state. Small helpers give press scaling, one-decimal formatting and label mapping.
 */
package com.drarolix.ui.showcase

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.TorqueSummaryDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcChip
import com.drarolix.ui.components.GcChipTone
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcKeyValueRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * OBD hub: diagnostics for the active vehicle (trouble codes, component
 * resource, signed ledger, Torque CSV import), with an optional scanner
 * screen supplied by the caller.
 */
@Composable
fun LiveObdHub(
    api: GcApi,
    platform: PlatformServices? = null,
    btScreen: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The view switches only when this flag is true and `btScreen` is non-null. If the flag is
    // true while `btScreen` is null, the hub is still drawn, but the scanner button that sets the
    // flag is only offered when `btScreen` exists.
    val showScanner = remember { mutableStateOf(false) }

    // Full scanner: the caller's Bluetooth screen with a back pill above it.
    if (showScanner.value && btScreen != null) {
        Column(modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = GcSpace.xl, vertical = GcSpace.md),
                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val c = GcTheme.colors
                // The lambda is remembered so the same instance reaches the pill on every
                // recomposition. It only writes the remembered flag, so it needs no keys.
                val back = remember { { showScanner.value = false } }
                Row(
                    Modifier
                        .clip(GcRadius.pill)
                        .background(c.surfaceRaised)
                        .border(1.dp, c.line, GcRadius.pill)
                        .clickableNoRipple(back)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The up arrow turned by -90 degrees points left, which serves as the back
                    // arrow.
                    GcIcon(GcIconKind.ArrowUp, Modifier.rotate(-90f), c.fgMuted, 13.dp)
                    Text("Назад до OBD", color = c.fgMuted, style = GcTheme.type.caption)
                }
            }
            // The caller supplies the scanner screen as an opaque slot.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { btScreen() }
        }
        // The early return takes the loader and `ObdHubScreen` out of composition while the
        // scanner is open. State remembered there, such as the import summary, is dropped and
        // created anew when the user comes back.
        return
    }

    // Keyed on `api`, so a new API instance gives a new loader. With no active vehicle the result
    // has a null `vehicleId`, which the screen shows as the no-car state. Each per-vehicle request
    // is wrapped in `runCatching`, so one failing endpoint gives an empty list or a null ledger
    // and the other sections still load. `activeVehicle` itself is not wrapped.
    val loader = remember(api) {
        suspend {
            val v = api.activeVehicle()
            if (v == null) {
                ObdHubData(null, emptyList(), emptyList(), null)
            } else {
                ObdHubData(
                    vehicleId = v.id,
                    events = runCatching { api.obdEventsFull(v.id) }.getOrDefault(emptyList()),
                    rul = runCatching { api.obdRul(v.id) }.getOrDefault(emptyList()),
                    ledger = runCatching { api.obdLedger(v.id) }.getOrNull(),
                )
            }
        }
    }

    // `LiveLoader` calls the lambda with the loaded data and a reload callback; `reload` is passed
    // on as `onReload`.
    LiveLoader("Читаємо діагностику…", load = loader, modifier = modifier) { d, reload ->
            val openScanner = remember { { showScanner.value = true } }
            ObdHubScreen(api, platform, d, hasScanner = btScreen != null, onScanner = openScanner, onReload = reload)
    }
}

/**
 * Lays out every section from one `ObdHubData` snapshot. Sections with no data are skipped, and
 * the combined empty card is added only when all three data sources are empty.
 */
@Composable
private fun ObdHubScreen(
    api: GcApi,
    platform: PlatformServices?,
    data: ObdHubData,
    hasScanner: Boolean,
    onScanner: () -> Unit,
    onReload: () -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Holds the summary of the last successful import. It stays null until then, and while it is
    // null the result card is hidden.
    val torque = remember { mutableStateOf<TorqueSummaryDto?>(null) }
    // Stays true from launch until the `finally` runs. Taps made while it is true are ignored, and
    // the button label shows the analysing text.
    val importing = remember { mutableStateOf(false) }

    GcScreen {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader("ДІАГНОСТИКА", "OBD", "Помилки, ресурс вузлів і підписана історія сканів.")
            // Opens the scanner screen when the caller supplied one.
            if (hasScanner) {
                GcButton("Під'єднати сканер", onScanner, Modifier.fillMaxWidth(), GcButtonVariant.Primary) {
                    GcIcon(GcIconKind.Bolt, tint = c.onAccent, size = 16.dp)
                }
            }
            // With no vehicle only the scanner button and the no-car card appear. Events, RUL and
            // ledger are not read.
            if (data.vehicleId == null) {
                ObdEmpty(GcIconKind.Car, "Немає авто", "Додай авто, щоб бачити помилки, ресурс вузлів і підписану історію.")
            } else {
                // Latest session summary.
                data.events.maxByOrNull { it.occurredAt ?: "" }?.let { latest ->
                    GcCardElevated(Modifier.fillMaxWidth().pressFeedback(), true) {
                        // The card above is for the event with the greatest `occurredAt` as a
                        // string; null counts as the empty string. So an event without a timestamp
                        // is chosen only when no event has a non-empty one, and on ties the first
                        // such event in list order wins.
                        Text("ОСТАННІЙ СКАН", color = c.fgMuted, style = GcTheme.type.label)
                        Spacer(Modifier.height(GcSpace.xs))
                        Text(
                            formatIsoDate(latest.occurredAt),
                            color = c.fg,
                            style = GcTheme.type.subhead,
                        )
                        // `componentsOk` is listed even when it is 0, but warnings and failures
                        // only when they are above 0. For example ok=12, warn=0, error=2 gives two
                        // parts joined by " · ". With all three null the list is empty and the
                        // line is hidden.
                        val meta = buildList {
                            latest.componentsOk?.let { add("вузлів ок: $it") }
                            latest.componentsWarn?.takeIf { it > 0 }?.let { add("попередж.: $it") }
                            latest.componentsError?.takeIf { it > 0 }?.let { add("відмов: $it") }
                        }
                        if (meta.isNotEmpty()) {
                            Spacer(Modifier.height(GcSpace.xxs))
                            Text(meta.joinToString(" · "), color = c.fgSubtle, style = GcTheme.type.caption)
                        }
                    }
                }

                // DTCs across sessions (deduped by code).
                val allDtcs = data.events.flatMap { it.dtcCodes }.distinctBy { it.code }
                // `distinctBy` keeps the first occurrence of each code in event-list order. The
                // title, status and system shown therefore come from the earliest event in the
                // list that carries that code, not from the latest scan.
                if (allDtcs.isNotEmpty()) {
                    Text("КОДИ НЕСПРАВНОСТЕЙ", color = c.fgMuted, style = GcTheme.type.label)
                    allDtcs.forEachIndexed { i, d ->
                        GcCardElevated(Modifier.fillMaxWidth().staggerReveal(i).pressFeedback()) {
                            Text(d.code, color = c.fg, style = GcTheme.type.monoEmph)
                            d.title?.takeIf { it.isNotEmpty() }?.let {
                                Text(it, color = c.fgMuted, style = GcTheme.type.caption)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Any status containing "error", ignoring case, gives the Bad
                                // chip. Every other status, including null-like or unknown text,
                                // gets the Warn chip.
                                val isError = d.status.contains("error", true)
                                GcChip(
                                    if (isError) "помилка" else "очікує",
                                    tone = if (isError) GcChipTone.Bad else GcChipTone.Warn,
                                )
                                d.system?.takeIf { it.isNotEmpty() }?.let { GcChip(it, tone = GcChipTone.Neutral) }
                            }
                        }
                    }
                }

                // RUL — remaining useful life per component.
                if (data.rul.isNotEmpty()) {
                    Text("РЕСУРС ВУЗЛІВ (RUL)", color = c.fgMuted, style = GcTheme.type.label)
                    data.rul.forEachIndexed { i, r ->
                        GcCardElevated(Modifier.fillMaxWidth().staggerReveal(i).pressFeedback()) {
                            // The percent text is rounded, but the tone is tested on the unrounded
                            // value. So 24.6 shows "25%" yet gets the Bad tone, and exactly 50
                            // gets Accent.
                            val pct = r.healthPercent.roundToInt()
                            val tone = when {
                                r.healthPercent < 25 -> GcChipTone.Bad
                                r.healthPercent < 50 -> GcChipTone.Warn
                                else -> GcChipTone.Accent
                            }
                            Row(
                                Modifier.fillMaxWidth(),
                                Arrangement.SpaceBetween,
                                Alignment.CenterVertically,
                            ) {
                                Text(rulComponentLabel(r.component), color = c.fg, style = GcTheme.type.bodyEmph)
                                GcChip("$pct%", tone = tone)
                            }
                            Spacer(Modifier.height(GcSpace.xxs))
                            // Animated health bar — fills in as it appears.
                            val fill by animateFloatAsState(
                                (r.healthPercent.toFloat() / 100f).coerceIn(0f, 1f),
                                GcMotion.reveal(),
                                label = "rulFill",
                            )
                            // The track is the full width. The inner bar is `fill` of that width:
                            // 73.4 percent gives 0.734. Values above 100 or below 0 are clamped to
                            // a full or empty bar.
                            Box(
                                Modifier.fillMaxWidth().height(5.dp).clip(GcRadius.pill)
                                    .background(c.line),
                            ) {
                                // Repeats the chip's tone choice, so the bar colour always matches
                                // the percent chip beside it.
                                val tint = when (tone) {
                                    GcChipTone.Bad -> c.bad
                                    GcChipTone.Warn -> c.warn
                                    else -> c.accent
                                }
                                Box(Modifier.fillMaxHeight().fillMaxWidth(fill).clip(GcRadius.pill).background(tint))
                            }
                            // The service estimate line is shown only when the server supplied
                            // `etaDays`.
                            r.etaDays?.let {
                                Spacer(Modifier.height(GcSpace.xxs))
                                Text(
                                    "≈ $it дн. до ресурсного ТО",
                                    color = c.fgSubtle,
                                    style = GcTheme.type.caption,
                                )
                            }
                        }
                    }
                }

                // Signed ledger.
                data.ledger?.let { l ->
                    Text("ПІДПИСАНИЙ ЖУРНАЛ", color = c.fgMuted, style = GcTheme.type.label)
                    // A null `lastSequence` shows a dash in place of the number.
                    GcCardElevated(Modifier.fillMaxWidth().pressFeedback()) {
                        Text(
                            "${l.totalRecords} записів · останній #${l.lastSequence ?: "—"}",
                            color = c.fg,
                            style = GcTheme.type.bodyEmph,
                        )
                        l.lastRecordAt?.let {
                            Text(
                                "${l.lastRecordKind ?: "запис"} · ${formatIsoDate(it)}",
                                color = c.fgSubtle,
                                style = GcTheme.type.caption,
                            )
                        }
                        // The warning appears if the `tampering` boolean is set or any flag
                        // exists. With flags ["rollback", "x"] the text gets the rollback label
                        // and the raw "x" appended. With the boolean alone, only the base warning
                        // is shown.
                        if (l.tampering || l.tamperingFlags.isNotEmpty()) {
                            val flags = l.tamperingFlags.joinToString(", ") { ledgerFlagLabel(it) }
                            Text(
                                "з підмінами сенсорів" + if (flags.isNotEmpty()) " · $flags" else "",
                                color = c.bad,
                                style = GcTheme.type.caption,
                            )
                        }
                    }
                    // Takes the last five sessions in list order and shows them reversed, so the
                    // list's final session comes first. Fewer than five shows all of them. The
                    // stagger index restarts at 0 for this list.
                    l.sessions.takeLast(5).reversed().forEachIndexed { i, s ->
                        Row(
                            Modifier.fillMaxWidth().staggerReveal(i).pressFeedback().clip(GcRadius.md)
                                .background(c.surfaceInset).padding(horizontal = GcSpace.md, vertical = 10.dp),
                            Arrangement.SpaceBetween,
                            Alignment.CenterVertically,
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("#${s.sequenceNo} · ${s.recordKind}", color = c.fg, style = GcTheme.type.mono)
                                Text(formatIsoDate(s.occurredAt), color = c.fgFaint, style = GcTheme.type.caption)
                            }
                            s.odometerKm?.let {
                                // The odometer reading goes through `fmtMoney`, so it gets the
                                // same number formatting as money values.
                                Text("${fmtMoney(it)} км", color = c.fgMuted, style = GcTheme.type.caption)
                            }
                        }
                    }
                }

                // Torque CSV import.
                if (platform != null) {
                    Text("ІМПОРТ", color = c.fgMuted, style = GcTheme.type.label)
                    // Keyed on `scope`, `platform` and `api`, so the click handler is rebuilt only
                    // when one of them changes. The coroutine belongs to this composable's scope.
                    val importAction = remember(scope, platform, api) {
                        {
                            if (!importing.value) {
                                scope.launch {
                                    importing.value = true
                                    // The finally block resets the flag even when picking
                                    // throws or the coroutine is cancelled. A failed import
                                    // clears the summary instead of escaping the scope.
                                    try {
                                        val csv = platform.pickTextFile()
                                        // A null pick leaves the previous summary on screen. Only
                                        // a completed pick sends the text to the API.
                                        if (csv != null) {
                                            torque.value = runCatching { api.importTorqueCsv(csv) }.getOrNull()
                                        }
                                    } finally {
                                        importing.value = false
                                    }
                                }
                            }
                        }
                    }
                    GcButton(
                        if (importing.value) "Аналізуємо CSV…" else "Імпортувати лог Torque (CSV)",
                        importAction,
                        Modifier.fillMaxWidth(),
                        GcButtonVariant.Secondary,
                    )
                    // Scores and counts are printed as received. Averages go through `fmt1`, so
                    // 812.0 RPM shows as "812".
                    torque.value?.let { t ->
                        GcCardElevated(Modifier.fillMaxWidth().pressFeedback()) {
                            Text("Результат іспиту", color = c.fg, style = GcTheme.type.subhead)
                            GcKeyValueRow("Оцінка", tone = GcChipTone.Accent) { Text("${t.overallScore}/100", color = c.accent, style = GcTheme.type.subhead) }
                            GcKeyValueRow("Сесій") { Text("${t.totalSessions}", color = c.fg, style = GcTheme.type.mono) }
                            GcKeyValueRow("З’єднань") { Text("${t.totalContacts}", color = c.fg, style = GcTheme.type.mono) }
                            GcKeyValueRow("Середня тривалість") { Text("${fmt1(t.avgSessionDurationMin)} хв", color = c.fg, style = GcTheme.type.mono) }
                            GcKeyValueRow("RPM (середній / піковий)") { Text("${fmt1(t.rpmAverage)} / ${fmt1(t.rpmPeak)}", color = c.fg, style = GcTheme.type.mono) }
                            GcKeyValueRow("Темп прискорення") {
                                // The rating text is coloured by two exact string matches. Any
                                // other value, including a different spelling or case, uses the
                                // normal foreground colour.
                                Text(t.accelRating, color = when (t.accelRating) { "Фонтан" -> c.accent; "Повільно" -> c.bad; else -> c.fg }, style = GcTheme.type.subhead)
                            }
                        }
                    }
                }

                // This check is made after the import section, so with a platform present the
                // empty card sits below the import button.
                if (data.events.isEmpty() && data.rul.isEmpty() && data.ledger == null) {
                    ObdEmpty(GcIconKind.Bolt, "Сканів ще не було", "Під'єднай адаптер і зроби перший скан — усе інше збережеться сюди само.")
                }
            }
        }
    }
}

@Composable
private fun ObdEmpty(icon: GcIconKind, title: String, subtitle: String) {
    // The card always uses stagger index 0, so an empty card reveals as the first item of a list
    // would.
    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(0).pressFeedback()) { GcEmptyState(icon, title, subtitle) }
}

/** Shrinks the element slightly while a pointer is down on it. */
@Composable
private fun Modifier.pressFeedback(min: Float = 0.985f): Modifier {
    // The state is remembered per call site, so each element that uses this modifier tracks its
    // own press.
    val pressed = remember { mutableStateOf(false) }
    // Animates toward 0.985 while pressed and back to 1 on release, using the snappy motion spec.
    val scale by animateFloatAsState(if (pressed.value) min else 1f, GcMotion.snappy(), label = "pressFx")
    // Scaling in the graphics layer changes only how the element is drawn. Layout size and
    // neighbours stay put.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.pointerInput(Unit) {
        // Observes pointer state without consuming events.
        awaitPointerEventScope {
            // Runs until the pointer input scope is cancelled when the element leaves composition.
            // The `Unit` key means the handler is never restarted.
            while (true) {
                val event = awaitPointerEvent()
                // Any pointer still down keeps the element pressed; the press ends when the last
                // pointer lifts.
                pressed.value = event.changes.any { it.pressed }
            }
        }
    }
}

/** Endlessly oscillating value between [from] and [to]. */
@Composable
internal fun rememberBreath(from: Float = 0.55f, to: Float = 1f, periodMs: Int = 1100): Float {
    // The transition lives as long as the caller's composition and animates without stopping.
    val t = rememberInfiniteTransition(label = "breath")
    // With Reverse, the value runs from `from` to `to` in `periodMs` and back in the same time, so
    // a full cycle is twice `periodMs`.
    val a by t.animateFloat(from, to, infiniteRepeatable(tween(periodMs), RepeatMode.Reverse), label = "breathA")
    return a
}

/** Formats with one decimal place, dropping a trailing ".0". */
internal fun fmt1(v: Double): String {
    // Kotlin's `round` breaks ties to even. So 0.25 becomes 2.5 after scaling, rounds to 2 and
    // gives "0.2", while 2.96 rounds to 3.0 and prints "3".
    val r = round(v * 10) / 10.0
    val i = r.toLong()
    // For negative values the fractional part is negative, so `abs` keeps the digit positive. For
    // -2.5 the whole part -2 leaves -0.5, which gives 5 and the text "-2.5".
    val f = abs(round((r - i) * 10).toInt())
    return if (f == 0) i.toString() else "$i.$f"
}

/** Ukrainian labels for RUL component keys; unknown keys get a capitalised first letter. */
internal fun rulComponentLabel(c: String): String = when (c.lowercase()) {
    "brakes" -> "Гальмівні колодки"
    "brake_pads" -> "Гальмівні колодки"
    "timing_belt" -> "Ремінь ГРМ"
    "battery" -> "Акумулятор"
    "spark_plugs" -> "Свічки"
    "transmission" -> "КПП"
    "dpf" -> "Сажовий фільтр"
    "oil" -> "Моторна олива"
    "suspension" -> "Підвіска"
    "catalyst" -> "Каталізатор"
    "tires" -> "Шини"
    "turbo" -> "Турбіна"
    "tyres" -> "Шини"
    "coolant" -> "Охолодження"
    "engine_oil" -> "Моторна олива"
    else -> c.replaceFirstChar { it.uppercase() }
}

/** Ukrainian labels for the signed-ledger tamper flags. */
internal fun ledgerFlagLabel(f: String): String = when (f.lowercase()) {
    "rollback" -> "Відкат пробігу"
    "hours_inconsistent" -> "Невідповідність мотогодин"
    "cluster_tamper" -> "Підміна панелі"
    else -> f
}
