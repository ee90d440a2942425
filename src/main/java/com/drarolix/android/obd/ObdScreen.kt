/*
 * Lets the user pick a paired OBD adapter and then shows the live session for it. ObdScreen keeps
 * one LiveSession in Compose state. While that state is null, AdapterPicker is shown; choosing an
 * adapter builds the transport and ObdEngine and launches the engine's run loop. Once a session is
 * set, LivePanel collects engine.state and renders the status card, dashboard cards and diagnostic
 * sections, each starting engine work from a composition coroutine scope. Dashboard mode and
 * per-mode card lists live in AppPrefs and are read again when prefs.version changes; the info
 * sheet's pin button writes them back.
 */
package com.drarolix.android.obd

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat

import com.drarolix.core.net.GcApi
import com.drarolix.core.obd.AcousticAnalyzer
import com.drarolix.core.obd.CardConfig
import com.drarolix.core.obd.CardViewType
import com.drarolix.core.obd.DEFAULT_STATE_BANDS
import com.drarolix.core.obd.DashboardMode
import com.drarolix.core.obd.DefaultLayouts
import com.drarolix.core.obd.OBD_PIDS
import com.drarolix.core.obd.ObdDtcCatalog
import com.drarolix.core.obd.ObdEngine
import com.drarolix.core.obd.ObdLiveState
import com.drarolix.core.obd.PidKind
import com.drarolix.core.obd.SIGNAL_INFO
import com.drarolix.core.obd.defaultViewFor
import com.drarolix.core.obd.format1
import com.drarolix.core.obd.get
import com.drarolix.core.obd.stateFor
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcChip
import com.drarolix.ui.components.GcChipTone
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcKeyValueRow
import com.drarolix.ui.components.GcListRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcSparkline
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.showcase.LiveHeader
import com.drarolix.ui.showcase.PillToggle
import com.drarolix.ui.showcase.SectionLabel
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Prefs key of the dashboard mode. */
private const val MODE_KEY = "obd_dashboard_mode"

/** Prefs key of the serialised [CardConfig] list of [mode]. */
private fun cardsKey(mode: DashboardMode) = "obd_cards_" + mode.name.lowercase()

/** Height of one card sub-row; a card of h = 2 is twice as tall. */
private val CELL = 128.dp

/** An open live session: the adapter, its transport, the engine and the job running it. */
private class LiveSession(val device: ObdDevice, val transport: BtClassicTransport, val engine: ObdEngine, val job: Job) {
    /**
     * Cancels the engine's run coroutine, then closes the transport with closeBlocking; the
     * disconnect button and the screen's disposal both call it.
     */
    fun stop() {
        job.cancel()
        transport.closeBlocking()
    }
}

/**
 * Live OBD-II scanner (AppRoot's `obdContent`): picks a paired ELM327 adapter, connects over
 * Bluetooth Classic and runs [ObdEngine]; then the live cards, trouble codes, freeze frame, anomaly
 * saving, trip recording, the signal info sheet and the acoustic bearing check.
 */
@Composable
fun ObdScreen(api: GcApi, services: PlatformServices, prefs: AppPrefs) {
    val context = LocalContext.current
    // One client per context, kept across recompositions; the picker uses it for Bluetooth state,
    // the paired list and quick scans.
    val client = remember(context) { ObdClient(context) }
    val scope = rememberCoroutineScope()
    // Held as state so that setting or clearing it switches the screen between the picker and the
    // live panel.
    val session = remember { mutableStateOf<LiveSession?>(null) }
    // The session ends with the screen.
    DisposableEffect(Unit) { onDispose { session.value?.stop() } }

    GcScreen {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader("ДІАГНОСТИКА", "Сканер OBD", "ELM327 по Bluetooth: живі показники, помилки й запис поїздки.")
            val s = session.value
            if (s == null) {
                AdapterPicker(client) { device ->
                    val transport = BtClassicTransport(context, device.address)
                    // Each connect makes a new transport and engine for the chosen address;
                    // nothing from an earlier session is reused.
                    val engine = ObdEngine(transport)
                    // The engine polls off the main thread; its state flow feeds the screen.
                    session.value = LiveSession(device, transport, engine, scope.launch(Dispatchers.Default) { engine.run() })
                }
            } else {
                // Stopping first and then clearing the state returns the screen to the picker with
                // the old job already cancelled.
                LivePanel(api, services, prefs, s) {
                    s.stop()
                    session.value = null
                }
            }
        }
    }
}

/** Runtime permissions the paired list and the RFCOMM socket need (none before Android 12). */
private fun btPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyArray()

/**
 * True only when every listed permission is granted; an empty list, as before Android 12, counts
 * as granted.
 */
private fun granted(context: Context, vararg perms: String): Boolean =
    perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/** Paired adapters, OBD-like names first, each with connect and a one-shot quick scan. */
@Composable
private fun AdapterPicker(client: ObdClient, onConnect: (ObdDevice) -> Unit) {
    val context = LocalContext.current
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Bumped to read the adapter state and the paired list again.
    var refresh by remember { mutableIntStateOf(0) }
    // Read when first composed, then changed only by the permission result.
    var permitted by remember { mutableStateOf(granted(context, *btPermissions())) }
    // Counts as granted only if every requested permission came back true.
    val askBt = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        permitted = res.values.all { it }
    }
    // Bluetooth power is read again only when refresh is bumped or the permission changes, not
    // when the system switch moves.
    val btOn = remember(refresh, permitted) { client.isBluetoothOn() }
    // The paired list is read only with permission and Bluetooth on; otherwise it is empty, and
    // the branches below already say why.
    val devices = remember(refresh, permitted, btOn) { if (permitted && btOn) client.bondedDevices() else emptyList() }
    // Holds the last quick-scanned device and its success or failure; it stays below the list
    // until another scan replaces it.
    val quick = remember { mutableStateOf<Pair<ObdDevice, Result<ObdSnapshot>>?>(null) }
    // Address of the adapter being quick-scanned, or null when none is; it drives the button label
    // and blocks a second scan.
    val quickBusy = remember { mutableStateOf<String?>(null) }
    val again: () -> Unit = { refresh++ }

    when {
        // Checked in order (permission, then Bluetooth power, then an empty paired list), so only
        // the first unmet requirement is shown.
        !permitted -> {
            GcEmptyState(GcIconKind.Shield, "Потрібен дозвіл Bluetooth", "Дозволь застосунку бачити спарені пристрої, щоб під'єднати адаптер.")
            GcButton("Дозволити", { askBt.launch(btPermissions()) }, Modifier.fillMaxWidth())
        }
        !btOn -> {
            GcEmptyState(GcIconKind.Bolt, "Bluetooth вимкнено", "Увімкни Bluetooth у телефоні й онови список адаптерів.")
            GcButton("Оновити", again, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
        }
        devices.isEmpty() -> {
            GcEmptyState(GcIconKind.Search, "Немає спарених адаптерів", "Спар ELM327-адаптер у налаштуваннях Bluetooth (PIN зазвичай 1234 або 0000) і онови список.")
            GcButton("Оновити", again, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
        }
        else -> {
            SectionLabel("СПАРЕНІ АДАПТЕРИ")
            devices.forEach { d ->
                GcCardElevated(Modifier.fillMaxWidth().testTag("obd-adapter")) {
                    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xs)) {
                        GcListRow(d.name, subtitle = d.address, trailing = {
                            if (d.looksLikeObd) GcChip("OBD", tone = GcChipTone.Accent)
                        })
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                            GcButton("Під'єднати", { onConnect(d) }, Modifier.weight(1f), GcButtonVariant.Primary)
                            GcButton(
                                if (quickBusy.value == d.address) "Сканую…" else "Швидкий скан",
                                {
                                    // One quick scan at a time.
                                    if (quickBusy.value == null) {
                                        // Set before the coroutine starts, so a second tap during
                                        // the scan finds it non-null and does nothing.
                                        quickBusy.value = d.address
                                        scope.launch {
                                            // The result is stored before busy is cleared, so the
                                            // label turns back only once the new result is
                                            // showing.
                                            quick.value = d to client.scan(d.address)
                                            quickBusy.value = null
                                        }
                                    }
                                },
                                Modifier.weight(1f),
                                GcButtonVariant.Secondary,
                            )
                        }
                    }
                }
            }
            GcButton("Оновити список", again, Modifier.fillMaxWidth(), GcButtonVariant.Ghost)
        }
    }
    quick.value?.let { (d, r) ->
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xxs)) {
                Text("Швидкий скан · ${d.name}", color = c.fg, style = GcTheme.type.heading)
                r.onSuccess { snap ->
                    SnapRow("Протокол", snap.protocol, "")
                    SnapRow("Оберти", snap.rpm, "об/хв")
                    SnapRow("Швидкість", snap.speedKmh, "км/год")
                    SnapRow("Охолодж.", snap.coolantC, "°C")
                    SnapRow("Впуск", snap.intakeC, "°C")
                    SnapRow("Дросель", snap.throttlePct, "%")
                    // Voltage goes through format1 first; the other values are printed as they
                    // come.
                    SnapRow("Акумулятор", snap.voltage?.let { format1(it) }, "В")
                    // The row takes the bad tone as soon as the snapshot lists any code.
                    GcKeyValueRow("Коди", tone = if (snap.dtcs.isEmpty()) null else GcChipTone.Bad) {
                        Text(snap.dtcs.joinToString().ifEmpty { "немає" }, color = c.fg, style = GcTheme.type.mono)
                    }
                }.onFailure {
                    // Falls back to the exception's class name when it carries no message.
                    Text("Не вдалося: ${it.message ?: it::class.simpleName}", color = c.danger, style = GcTheme.type.caption)
                }
            }
        }
    }
}

/** One quick-scan value with its unit, or a dash when it was not read. */
@Composable
private fun SnapRow(label: String, v: Any?, unit: String) {
    GcKeyValueRow(label) {
        // Example: 850 with "об/хв" gives "850 об/хв"; a value with an empty unit loses the
        // trailing space, and a null value shows a dash.
        Text(v?.let { "$it $unit".trim() } ?: "—", color = GcTheme.colors.fg, style = GcTheme.type.mono)
    }
}

/** The connected session: status, dashboard and the diagnostic jobs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LivePanel(api: GcApi, services: PlatformServices, prefs: AppPrefs, session: LiveSession, onDisconnect: () -> Unit) {
    val context = LocalContext.current
    val c = GcTheme.colors
    val engine = session.engine
    // Collected as state so every new engine state recomposes the panel; s is the snapshot for
    // this composition.
    val st = engine.state.collectAsState()
    val s = st.value
    val scope = rememberCoroutineScope()

    // Active car and its odometer, for saving anomalies to its history.
    val vid = remember { mutableStateOf<String?>(null) }
    // Stays 0 when the vehicle has no odometer value or the lookup fails.
    val odometer = remember { mutableStateOf(0L) }
    // Runs once per api; any failure is swallowed and leaves vid null, which later swaps the save
    // button for a hint to add a car.
    LaunchedEffect(api) {
        runCatching { api.activeVehicle() }.getOrNull()?.let { v ->
            vid.value = v.id
            odometer.value = v.odometerKm ?: 0L
        }
    }

    GcCardElevated(Modifier.fillMaxWidth(), glow = s.connected) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xxs)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(session.device.name, color = c.fg, style = GcTheme.type.heading, modifier = Modifier.weight(1f))
                GcButton("Від'єднати", onDisconnect, variant = GcButtonVariant.Ghost)
            }
            // A fault wins over the connecting text; once connected, listOfNotNull leaves out a
            // missing protocol or voltage and joins the rest with " · ".
            Text(
                when {
                    s.fault != null -> "Зв'язок перервано: ${s.fault}"
                    !s.connected -> "Під'єднуємось…"
                    else -> listOfNotNull(s.protocol, "${format1(s.hz)} Гц", s.voltage?.let { "${format1(it)} В" }).joinToString(" · ")
                },
                color = if (s.fault != null) c.danger else c.fgSubtle,
                style = GcTheme.type.caption,
            )
            s.warning?.let { Text(it, color = c.warning, style = GcTheme.type.caption) }
            s.vin?.let { Text("VIN $it", color = c.fgMuted, style = GcTheme.type.mono) }
            s.consumption?.let { Text("Витрата: $it", color = c.fgMuted, style = GcTheme.type.caption) }
        }
    }
    // Everything below the status card needs a live connection; until then only that card is
    // drawn.
    if (!s.connected) return

    // Dashboard mode and its cards, kept in prefs.
    val prefsVersion by prefs.version.collectAsState()
    // Re-read whenever prefs.version changes; a stored name that matches no mode falls back to
    // SIMPLE.
    val mode = remember(prefsVersion) {
        prefs.get(MODE_KEY)?.let { runCatching { DashboardMode.valueOf(it) }.getOrNull() } ?: DashboardMode.SIMPLE
    }
    val cards = remember(prefsVersion, mode) {
        // An empty parse result shows the mode's default layout instead.
        CardConfig.parseList(prefs.get(cardsKey(mode))).ifEmpty { DefaultLayouts.forMode(mode) }
    }
    // Flips pinned on every card of that kind or, when the layout lacks the kind, appends a new
    // pinned card with its default view; only the current mode's list is written.
    val togglePin = { kind: PidKind ->
        val next = if (cards.any { it.kind == kind }) cards.map { if (it.kind == kind) it.copy(pinned = !it.pinned) else it }
        else cards + CardConfig(view = defaultViewFor(kind), kind = kind, pinned = true)
        prefs.set(cardsKey(mode), CardConfig.serializeList(next))
    }
    // RPM is only a starting value; the sheet opens with whatever kind the tapped card sets.
    val infoKind = remember { mutableStateOf(PidKind.RPM) }
    var infoOpen by remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // Picking a mode only writes its name; the mode and its card list then follow from prefs.
        listOf(DashboardMode.SIMPLE to "Простий", DashboardMode.ADVANCED to "Розширений", DashboardMode.SERVICE to "Сервіс").forEach { (m, label) ->
            PillToggle(label, m == mode, { prefs.set(MODE_KEY, m.name) })
        }
    }
    // Cards with a value, pinned first; a card of w = 2 takes a whole row, the others go two by two.
    val shown = CardConfig.pinnedFirst(cards).filter { !it.isSpecial && cardValue(it, s) != null }
    if (shown.isEmpty()) Text("Чекаємо на перші показники…", color = c.fgSubtle, style = GcTheme.type.caption)
    // Half-width cards pair in order while full-width ones get a row at once, so a wide card can
    // move ahead of a waiting half. Example: A (w 1), B (w 2), C (w 1) give rows [B], [A, C]; an
    // unpaired last card gets a row of its own.
    val rows = buildList {
        var half: CardConfig? = null
        for (cc in shown) {
            if (cc.w >= 2) add(listOf(cc))
            else if (half == null) half = cc
            else { add(listOf(half, cc)); half = null }
        }
        half?.let { add(listOf(it)) }
    }
    rows.forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            row.forEach { cc ->
                LiveCard(cc, s, Modifier.weight(if (cc.w >= 2) 2f else 1f)) {
                    val k = cc.kind
                    // Only signals with an explanation in SIGNAL_INFO open the sheet; other taps
                    // do nothing.
                    if (k != null && SIGNAL_INFO.containsKey(k)) { infoKind.value = k; infoOpen = true }
                }
            }
            // A lone half-width card gets an empty partner of the same weight so it keeps half the
            // row instead of stretching.
            if (row.size == 1 && row[0].w < 2) Spacer(Modifier.weight(1f))
        }
    }

    // Trouble codes: read, and clear after a confirmation.
    var dtcBusy by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    SectionLabel("КОДИ НЕСПРАВНОСТЕЙ")
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            // The "no codes" line appears only when both the stored and the pending list are
            // empty.
            if (s.dtcs.isEmpty() && s.pendingDtcs.isEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    GcIcon(GcIconKind.CheckCircle, tint = c.success, size = 16.dp)
                    Text("Кодів немає", color = c.fg, style = GcTheme.type.bodyEmph)
                }
            }
            s.dtcs.forEach { DtcLine(it, pending = false) }
            s.pendingDtcs.forEach { DtcLine(it, pending = true) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                GcButton(if (dtcBusy) "Читаю…" else "Зчитати коди", {
                    if (!dtcBusy) {
                        dtcBusy = true
                        // The finally clears the flag however the read ends, so the button does
                        // not stay on its busy label.
                        scope.launch { try { refreshDtcs(engine) } finally { dtcBusy = false } }
                    }
                }, Modifier.weight(1f), GcButtonVariant.Secondary)
                // This button only opens the confirmation; the codes are cleared by the dialog's
                // button.
                GcButton("Стерти коди", { confirmClear = true }, Modifier.weight(1f), GcButtonVariant.Ghost)
            }
        }
    }
    if (confirmClear) {
        Dialog(onDismissRequest = { confirmClear = false }) {
            Column(
                Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surface).border(1.dp, c.line, GcRadius.lg)
                    .padding(GcSpace.xl),
                verticalArrangement = Arrangement.spacedBy(GcSpace.md),
            ) {
                Text("Стерти коди несправностей?", color = c.fg, style = GcTheme.type.title)
                Text(
                    "ЕБК зітре збережені й очікувані коди, стоп-кадр і результати самоперевірок. Check Engine згасне, доки несправність не повториться.",
                    color = c.fgMuted, style = GcTheme.type.body,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    GcButton("Скасувати", { confirmClear = false }, Modifier.weight(1f), GcButtonVariant.Ghost)
                    // Closes the dialog first and reuses dtcBusy, so the read button shows its
                    // busy label while the clear runs and cannot start a read meanwhile.
                    GcButton("Стерти", {
                        confirmClear = false
                        dtcBusy = true
                        scope.launch { try { clearDtcs(engine) } finally { dtcBusy = false } }
                    }, Modifier.weight(1f), GcButtonVariant.Primary)
                }
            }
        }
    }

    // Emissions readiness (Mode 01 PID 01): the check-engine lamp, the codes it counts, each monitor.
    s.readiness?.let { r ->
        SectionLabel("ГОТОВНІСТЬ СИСТЕМ")
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column {
                // The lamp row takes the bad tone when the lamp is on; dtcCount is the count the
                // readiness reply carries.
                GcKeyValueRow("Check Engine", tone = if (r.milOn) GcChipTone.Bad else null) {
                    Text("${if (r.milOn) "горить" else "не горить"} · кодів ${r.dtcCount}", color = c.fg, style = GcTheme.type.mono)
                }
                r.monitors.forEach { m ->
                    GcKeyValueRow(m.name, tone = if (m.ready) null else GcChipTone.Warn) {
                        Text(if (m.ready) "готово" else "не завершено", color = c.fg, style = GcTheme.type.mono)
                    }
                }
            }
        }
    }

    // Mercedes mode: the ECU's passport, its live KWP blocks, and the bytes the signal scout suggests.
    s.ecuPassport?.let { p ->
        SectionLabel("ПАСПОРТ ЕБК")
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column {
                // Only fields the ECU reported get a row.
                listOf("VIN" to p.vin, "Номер деталі" to p.partNumber, "Апаратна версія" to p.hardware,
                    "Програма" to p.software, "Виробник" to p.supplier).forEach { (k, v) ->
                    if (v != null) GcKeyValueRow(k) { Text(v, color = c.fg, style = GcTheme.type.mono) }
                }
            }
        }
    }
    if (s.mercBlocks.isNotEmpty()) {
        SectionLabel("БЛОКИ ДАНИХ")
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column {
                // The trailing note appears only for blocks that have one.
                s.mercBlocks.forEach { b ->
                    GcListRow(b.block, subtitle = b.bytes, trailing = b.note?.let { n -> { Text(n, color = c.fg, style = GcTheme.type.mono) } })
                }
            }
        }
    }
    if (s.signalCandidates.isNotEmpty()) {
        SectionLabel("ЗНАЙДЕНІ СИГНАЛИ")
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column {
                s.signalCandidates.forEach { cand ->
                    val live = s.activeSignals.any { it.block == cand.block && it.offset == cand.offset }
                    GcListRow(cand.guess, subtitle = "${cand.block} · байт ${cand.offset} · ${cand.note}", trailing = {
                        if (live) GcChip("підтверджено", tone = GcChipTone.Accent)
                        else if (cand.toSignalDef() != null) GcButton("Підтвердити", { engine.confirmCandidate(cand) }, variant = GcButtonVariant.Secondary)
                    })
                }
            }
        }
    }

    // Freeze frame (Mode 02, frame 0).
    var ffBusy by remember { mutableStateOf(false) }
    // ffAsked holds back the "no freeze frame" line until a read has been requested and has
    // finished with nothing.
    var ffAsked by remember { mutableStateOf(false) }
    SectionLabel("СТОП-КАДР")
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xs)) {
            Text("Параметри, які ЕБК запам'ятав у мить появи помилки.", color = c.fgSubtle, style = GcTheme.type.caption)
            s.freezeFrame.forEach { (k, v) ->
                GcKeyValueRow(pidLabelU(k)) {
                    // The unit comes from the catalogue; an unknown kind gets none, and the
                    // trailing space is trimmed.
                    Text("${format1(v)} ${OBD_PIDS.firstOrNull { it.kind == k }?.unit.orEmpty()}".trim(), color = c.fg, style = GcTheme.type.mono)
                }
            }
            if (s.freezeFrame.isEmpty() && ffAsked && !ffBusy) {
                Text("ЕБК не зберіг стоп-кадр.", color = c.fgMuted, style = GcTheme.type.caption)
            }
            GcButton(if (ffBusy) "Читаю…" else "Зчитати стоп-кадр", {
                if (!ffBusy) {
                    ffBusy = true
                    ffAsked = true
                    scope.launch { try { refreshFreezeFrame(engine) } finally { ffBusy = false } }
                }
            }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
        }
    }

    // Anomalies the engine caught, and the pending snapshot to save to the car's history.
    val savedSnapshot = remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // A new snapshot is a new anomaly to save.
    LaunchedEffect(s.snapshot) { if (s.snapshot != null) savedSnapshot.value = false }
    // The section stays while there are anomalies, a snapshot to save, or the saved confirmation
    // to show.
    if (s.anomalies.isNotEmpty() || s.snapshot != null || savedSnapshot.value) {
        SectionLabel("АНОМАЛІЇ")
        GcCardElevated(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                s.anomalies.forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        GcIcon(GcIconKind.ShieldAlert, tint = c.warning, size = 15.dp)
                        Text(it, color = c.fg, style = GcTheme.type.body)
                    }
                }
                s.snapshot?.let { snap ->
                    Text("Знімок: ${snap.triggerLabel}", color = c.fgMuted, style = GcTheme.type.caption)
                    val v = vid.value
                    // Without an active vehicle there is nowhere to save, so a hint replaces the
                    // button.
                    if (v == null) {
                        Text("Додай авто в гаражі, щоб зберігати аномалії в його історію.", color = c.fgSubtle, style = GcTheme.type.caption)
                    } else {
                        GcButton(if (saving) "Зберігаю…" else "Зберегти в історію авто", {
                            if (!saving) {
                                saving = true
                                // saveAnomaly gets the engine, api, vehicle id, odometer holder,
                                // live state and saved flag; saving blocks a double tap and is
                                // cleared in finally.
                                scope.launch { try { saveAnomaly(engine, api, v, odometer, st, savedSnapshot) } finally { saving = false } }
                            }
                        }, Modifier.fillMaxWidth(), GcButtonVariant.Primary)
                    }
                }
                if (savedSnapshot.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        GcIcon(GcIconKind.CheckCircle, tint = c.success, size = 15.dp)
                        Text("Аномалію збережено в історію авто", color = c.success, style = GcTheme.type.caption)
                    }
                }
            }
        }
    }

    // Trip recording with CSV export, reset of peaks, and the trip graph.
    val savedCsv = remember { mutableStateOf<String?>(null) }
    val showGraph = remember { mutableStateOf(false) }
    // Built once per colours, engine and services; it receives the state holder and the savedCsv
    // and showGraph states themselves rather than their current values.
    val tripColumn = remember(c, engine, services) { LiveDashboardColumn(c, engine, services, st, savedCsv, showGraph) }
    GcCardElevated(Modifier.fillMaxWidth()) { tripColumn() }
    // The graph appears when the trip card sets showGraph, and its close button clears it.
    if (showGraph.value) TripGraph(engine, s.sessionRows) { showGraph.value = false }

    // Acoustic bearing check at the current RPM; the microphone permission is asked on first use.
    val capture = remember { AcousticCapture() }
    // One capture object for the panel's lifetime, reused by every scan.
    val acoustic = remember { mutableStateOf<AcousticAnalyzer.AcousticResult?>(null) }
    val acousticBusy = remember { mutableStateOf(false) }
    var acousticRan by remember { mutableStateOf(false) }
    var micDenied by remember { mutableStateOf(false) }
    // Read from this composition for the button's gate and the warning; startScan reads the
    // engine's RPM again when it starts.
    val rpm = s.readings[PidKind.RPM]?.value
    // Reading engine.state at call time matters when the start comes from the permission callback
    // after the dialog; if RPM is gone by then, nothing starts and the flags stay as they were.
    val startScan = {
        engine.state.value.readings[PidKind.RPM]?.value?.let { r ->
            acousticBusy.value = true
            acousticRan = true
            scope.launch { scanAcoustic(capture, r, acoustic, acousticBusy) }
        }
    }
    // A denial shows the microphone message; a grant starts the scan at once without a second tap.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        micDenied = !ok
        if (ok) startScan()
    }
    SectionLabel("АКУСТИКА ПІДШИПНИКІВ")
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            Text(
                "Поклади телефон біля вузла (генератор, натяжний ролик, маточина) і тримай рівні оберти: півтори секунди запису, і огинаюча звуку покаже частоти дефектів підшипника.",
                color = c.fgSubtle, style = GcTheme.type.caption,
            )
            GcButton(if (acousticBusy.value) "Слухаю…" else "Перевірити на слух", {
                // Example: an idling engine at 750 RPM passes; 0 or no reading blocks both the
                // scan and the permission prompt.
                if (!acousticBusy.value && rpm != null && rpm > 300) {
                    if (granted(context, Manifest.permission.RECORD_AUDIO)) startScan()
                    else askMic.launch(Manifest.permission.RECORD_AUDIO)
                }
            }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
            if (rpm == null || rpm <= 300) Text("Потрібні оберти двигуна — заведи мотор.", color = c.warning, style = GcTheme.type.caption)
            if (micDenied) Text("Без доступу до мікрофона перевірка неможлива.", color = c.danger, style = GcTheme.type.caption)
            // Results appear once a scan has run and finished; a null result after a run is shown
            // as the microphone being unavailable.
            if (acousticRan && !acousticBusy.value) {
                val r = acoustic.value
                if (r == null) {
                    Text("Мікрофон недоступний.", color = c.danger, style = GcTheme.type.caption)
                } else {
                    val sus = r.suspect
                    if (sus != null) {
                        // The suspect's own row below is marked with the bad tone by equality with
                        // sus.
                        Text("Підозра: ${defectLabel(sus.name)} — ${format1(sus.freqHz)} Гц, ×${format1(sus.ratio)} над шумом", color = c.danger, style = GcTheme.type.bodyEmph)
                    } else {
                        Text("Дефектних тонів не чути", color = c.success, style = GcTheme.type.bodyEmph)
                    }
                    r.scores.forEach { d ->
                        GcKeyValueRow("${d.name} · ${defectLabel(d.name)}", tone = if (d == sus) GcChipTone.Bad else null) {
                            Text("${format1(d.freqHz)} Гц · ×${format1(d.ratio)}", color = c.fg, style = GcTheme.type.mono)
                        }
                    }
                }
            }
        }
    }

    // Signal info sheet; related chips switch it to another signal.
    if (infoOpen) {
        Dialog(onDismissRequest = { infoOpen = false }) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 640.dp).clip(GcRadius.lg).background(c.surface)
                    .border(1.dp, c.line, GcRadius.lg).verticalScroll(rememberScrollState()).padding(GcSpace.xl),
                verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                    Box(Modifier.clickableNoRipple { infoOpen = false }) { GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 20.dp) }
                }
                // k is fixed for this composition; a related chip changes infoKind, which
                // recomposes the dialog for the new signal.
                val k = infoKind.value
                val related: @Composable () -> Unit = {
                    SIGNAL_INFO[k]?.let { info ->
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SignalInfoRelatedContent(info, c, infoKind)(this)
                        }
                    }
                }
                // Pinning acts on the kind on show when the button is tapped.
                val pin: () -> Unit = { togglePin(k) }
                // Only cards with both a kind and their own bands are passed, so for every other
                // kind the sheet falls back to the default bands.
                val bands = cards.mapNotNull { cc -> cc.kind?.let { kk -> cc.bands?.let { kk to it } } }.toMap()
                // Pin state comes from the current mode's cards; a kind with no card counts as not
                // pinned.
                val pinned = cards.filter { it.pinned }.mapNotNull { it.kind }.toSet()
                // The body runs as a (Composer, Int) function, the form a composable lambda has.
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                val body = InfoSheetComposeLambda(
                    k, s.readings, s.history, s.extremes, bands, pinned,
                    related as Function2<*, *, *>, pin as Function0<*>, 0, 0,
                ) as @Composable () -> Unit
                // Invoking it composes the sheet body inside this Column, under the close button.
                body()
            }
        }
    }
}

/** The value a card shows: its reading, or for the ECU voltage card the adapter's battery reading. */
private fun cardValue(cc: CardConfig, s: ObdLiveState): Double? {
    // Cards without a lookup id never show; otherwise the reading under that id wins, and only the
    // CONTROL_VOLTAGE card falls back to the adapter's voltage, e.g. 12.6 from s.voltage when
    // there is no reading.
    val id = cc.lookupId ?: return null
    return s.readings[id]?.value ?: s.voltage?.takeIf { cc.kind == PidKind.CONTROL_VOLTAGE }
}

/**
 * One dashboard card: label and state chip over the visual for cc.view, with extremes below. Its
 * height is CELL times cc.h, so h = 2 gives 256 dp. A card with no value draws nothing.
 */
@Composable
private fun LiveCard(cc: CardConfig, s: ObdLiveState, modifier: Modifier, onClick: () -> Unit) {
    val c = GcTheme.colors
    val kind = cc.kind ?: PidKind.CUSTOM
    // Cards without a lookup id look the reading up by the kind's name; a card with no kind counts
    // as CUSTOM.
    val r = s.readings[cc.lookupId ?: kind.name]
    val pid = OBD_PIDS.firstOrNull { it.kind == kind }
    val value = cardValue(cc, s) ?: return
    val unit = r?.unit ?: pid?.unit.orEmpty()
    // Limits come from the reading first, then the catalogue, then 0 to 100.
    val min = r?.min ?: pid?.min ?: 0.0
    val max = r?.max ?: pid?.max ?: 100.0
    val state = stateFor(kind, value, cc.bands)
    GcCardElevated(
        modifier.testTag("obd-card-${cc.lookupId}").clickableNoRipple(onClick),
        padding = PaddingValues(GcSpace.md),
    ) {
        Column(Modifier.fillMaxWidth().height(CELL * cc.h), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(r?.label ?: pidLabelU(kind), color = c.fgMuted, style = GcTheme.type.caption, maxLines = 1, modifier = Modifier.weight(1f))
                // The chip appears only for states that carry a verdict.
                if (state.isVerdict()) StateChip(state)
            }
            val vm = Modifier.fillMaxWidth().weight(1f)
            when (cc.view) {
                CardViewType.RADIAL -> RadialGaugeViz(value, max, r?.redline ?: pid?.redline, unit, r?.nearRedline == true, vm)
                CardViewType.THERMO -> ThermometerViz(value, min, max, state, unit, vm)
                CardViewType.BIPOLAR -> {
                    // The safe band's edge is a full half-bar; without bands, the physical range is.
                    val range = (cc.bands ?: DEFAULT_STATE_BANDS[kind])?.safe?.endInclusive?.takeIf { abs(it) < 1e8 }
                        ?: maxOf(abs(min), abs(max))
                    // Example: with no bands and a range of −25 to 25 the half-bar is 25; a safe
                    // band ending at 10 makes it 10, while an end at 1e8 or beyond is ignored.
                    BipolarViz(value, range, state, unit, vm)
                }
                CardViewType.RING -> RingViz(value, state, unit, vm)
                CardViewType.BATTERY -> BatteryViz(value, state, vm)
                CardViewType.FLOW -> FlowViz(value, unit, vm)
                CardViewType.LAMBDA -> LambdaViz(value, vm)
                else -> BigNumViz(value, unit, s.history[kind].orEmpty(), state, vm)
            }
            // Extremes are looked up by kind, so cards sharing a kind show the same min and max.
            s.extremes[kind]?.let { (mn, mx) ->
                Text("мін ${format1(mn.toDouble())} · макс ${format1(mx.toDouble())}", color = c.fgFaint, style = GcTheme.type.caption, maxLines = 1)
            }
        }
    }
}

/**
 * One trouble code with a chip saying whether it is stored or pending, and the catalogue's
 * description under it.
 */
@Composable
private fun DtcLine(code: String, pending: Boolean) {
    val c = GcTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.CenterVertically) {
            Text(code, color = c.fg, style = GcTheme.type.monoEmph)
            GcChip(if (pending) "очікує" else "збережений", tone = if (pending) GcChipTone.Warn else GcChipTone.Bad)
        }
        Text(ObdDtcCatalog.describe(code), color = c.fgMuted, style = GcTheme.type.caption)
    }
}

/** The recorded trip, one sparkline per signal; [rows] re-reads it when the recording changes. */
@Composable
private fun TripGraph(engine: ObdEngine, rows: Int, onClose: () -> Unit) {
    val c = GcTheme.colors
    // Both are read again only when rows changes, not on every state update.
    val series = remember(engine, rows) { engine.recordedSeries() }
    val seconds = remember(engine, rows) { engine.recordedDurationSec() }
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Графік поїздки · $seconds с", color = c.fg, style = GcTheme.type.heading)
                Box(Modifier.clickableNoRipple(onClose)) { GcIcon(GcIconKind.Close, tint = c.fgMuted, size = 18.dp) }
            }
            // A label is found when the series id matches a catalogue kind's name; otherwise the
            // id itself is shown.
            series.forEach { (id, points) ->
                Text(OBD_PIDS.firstOrNull { it.kind.name == id }?.label ?: id, color = c.fgMuted, style = GcTheme.type.caption)
                GcSparkline(points, height = 44.dp)
            }
        }
    }
}

/** Ukrainian name of a bearing defect band. */
private fun defectLabel(name: String): String = when (name) {
    "BPFO" -> "зовнішнє кільце"
    "BPFI" -> "внутрішнє кільце"
    "BSF" -> "тіла кочення"
    "FTF" -> "сепаратор"
    else -> name
}
