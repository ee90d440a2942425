/*
 * Runs the comfort screen around one CanTapEngine. The scanner is created once and started on
 * entry. Tapping a listed device builds an engine with the stored buttons and rules, and only a
 * successful start puts that engine into engineState, which swaps the connect view for the
 * connected one. While connected, two collectors write the engine's button and rule lists back to
 * prefs, and the three tabs read one state snapshot and send commands through the screen's scope.
 * On disposal the scanner and engine go to LiveComfortDisposeEffect with a non-cancellable scope.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.Automation
import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.ButtonCategory
import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.CanTapScanner
import com.drarolix.core.obd.CanTapState
import com.drarolix.core.obd.CatchPhase
import com.drarolix.core.obd.LearnedAction
import com.drarolix.core.obd.NewCandidate
import com.drarolix.core.obd.ReplayMode
import com.drarolix.core.obd.ReplayParams
import com.drarolix.core.obd.RuleStep
import com.drarolix.core.obd.Trigger
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/** Learned buttons, one [LearnedAction.serialize] record a line. */
private const val ACTIONS_KEY = "cantap_actions"
/** Automation rules, one [Automation.serialize] record a line. */
private const val RULES_KEY = "cantap_automations"
/** The adapter connected last, as "id|name". */
private const val LAST_KEY = "cantap_last"

/** The window pairs of the keypad, driver first. */
private val WINDOWS = listOf(
    WindowCard("Водій",
        Slot("window_fl_up", "Вікно водія вгору", "Вгору", ButtonCategory.WINDOW, GcIconKind.ArrowUp),
        Slot("window_fl_down", "Вікно водія вниз", "Вниз", ButtonCategory.WINDOW, GcIconKind.ArrowDown)),
    WindowCard("Пасажир",
        Slot("window_fr_up", "Вікно пасажира вгору", "Вгору", ButtonCategory.WINDOW, GcIconKind.ArrowUp),
        Slot("window_fr_down", "Вікно пасажира вниз", "Вниз", ButtonCategory.WINDOW, GcIconKind.ArrowDown)),
    WindowCard("Зад ліве",
        Slot("window_rl_up", "Заднє ліве вгору", "Вгору", ButtonCategory.WINDOW, GcIconKind.ArrowUp),
        Slot("window_rl_down", "Заднє ліве вниз", "Вниз", ButtonCategory.WINDOW, GcIconKind.ArrowDown)),
    WindowCard("Зад праве",
        Slot("window_rr_up", "Заднє праве вгору", "Вгору", ButtonCategory.WINDOW, GcIconKind.ArrowUp),
        Slot("window_rr_down", "Заднє праве вниз", "Вниз", ButtonCategory.WINDOW, GcIconKind.ArrowDown)),
)

/** The single keys of the keypad: mirrors, trunk, locks and lights. */
private val KEYS = listOf(
    Slot("mirrors", "Дзеркала", "Дзеркала", ButtonCategory.MIRROR, GcIconKind.Window),
    Slot("trunk", "Багажник", "Багажник", ButtonCategory.TRUNK, GcIconKind.Car),
    Slot("lock", "Замкнути", "Замкнути", ButtonCategory.LOCK, GcIconKind.Shield),
    Slot("unlock", "Відімкнути", "Відімкнути", ButtonCategory.LOCK, GcIconKind.Shield),
    Slot("lights", "Світло", "Світло", ButtonCategory.LIGHT, GcIconKind.Zap),
)

/** The engine held by [engineState], or null while no adapter is connected. */
internal fun liveComfortEngine(engineState: MutableState<CanTapEngine?>): CanTapEngine? = engineState.value

/**
 * A missing prefs object or key gives an empty string; any line for which parse returns null is
 * dropped instead of failing the whole load.
 */
private fun loadActions(prefs: AppPrefs?): List<LearnedAction> =
    prefs?.get(ACTIONS_KEY).orEmpty().lines().mapNotNull { LearnedAction.parse(it) }

/**
 * Same one-record-per-line rule as loadActions, applied to the rules list.
 */
private fun loadAutomations(prefs: AppPrefs?): List<Automation> =
    prefs?.get(RULES_KEY).orEmpty().lines().mapNotNull { Automation.parse(it) }

/**
 * CAN-Tap comfort screen: finds and connects the adapter over [scannerFactory]'s scanner, then
 * shows the keypad of learned buttons, the live bus monitor and the automation rules. Learned
 * buttons, rules and the last adapter are kept in [prefs].
 */
@Composable
fun LiveComfort(scannerFactory: () -> CanTapScanner, prefs: AppPrefs? = null, onBack: (() -> Unit)? = null) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // remember keeps one scanner for as long as the screen is in composition; its flows below feed
    // the device list and the scan status.
    val sc = remember { scannerFactory() }
    val engineState = remember { mutableStateOf<CanTapEngine?>(null) }
    // Holds the device name while a connect runs and is null otherwise; connectTo also uses it as
    // its re-entry guard.
    var connecting by remember { mutableStateOf<String?>(null) }
    var connectError by remember { mutableStateOf<String?>(null) }
    val scanning = sc.scanning.collectAsState()
    val devices = sc.devices.collectAsState()
    val scanErr = sc.error.collectAsState()
    // The engine is stopped past the screen's own scope, which is cancelled as the screen leaves.
    DisposableEffect(Unit) { LiveComfortDisposeEffect(sc, engineState, CoroutineScope(scope.coroutineContext + NonCancellable)) }
    // Scanning starts once, on first composition.
    LaunchedEffect(Unit) { sc.start() }

    fun connectTo(dev: BleDevice) {
        // Further taps are ignored while a connect is in flight.
        if (connecting != null) return
        connecting = dev.name; connectError = null
        // Loading the stored buttons and rules into the new engine lets a fresh connection show
        // the keypad and run automations without relearning anything.
        val eng = CanTapEngine(sc.linkFor(dev.id), extraActions = loadActions(prefs), savedAutomations = loadAutomations(prefs))
        // The engine has already applied the cooldown and the running-TX check.
        eng.onAutomationTrigger = { a -> scope.launch { eng.runScene(a) } }
        // Whatever the outcome, connecting is cleared at the end, so the device list accepts taps
        // again.
        scope.launch {
            runCatching { eng.start() }
                .onSuccess {
                    // The adapter is recorded only after start succeeds, so a failed attempt never
                    // replaces the stored last adapter.
                    prefs?.set(LAST_KEY, "${dev.id}|${dev.name}")
                    // Setting engineState is what switches the screen to the connected view.
                    engineState.value = eng
                }
                .onFailure {
                    connectError = it.message ?: "Не вдалося підключитися"
                    // The engine that failed to start is stopped here, since nothing else holds a
                    // reference to it; it never reaches engineState.
                    liveComfortStopEngine(eng)
                }
            connecting = null
        }
    }

    val engine = liveComfortEngine(engineState)
    // Learned buttons and rules are written back whenever the engine's lists change.
    if (engine != null) LaunchedEffect(engine) {
        launch {
            engine.state.map { it.actions }.distinctUntilChanged()
                .collect { list -> prefs?.set(ACTIONS_KEY, list.joinToString("\n") { it.serialize() }) }
        }
        engine.state.map { it.automations }.distinctUntilChanged()
            .collect { list -> prefs?.set(RULES_KEY, list.joinToString("\n") { it.serialize() }) }
    }
    GcScreen {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = GcSpace.xl).padding(top = GcSpace.xxl, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // The fourth argument is a disconnect action while connected and null before that. The
            // stop runs under NonCancellable so it finishes even if the screen's scope is
            // cancelled, while engineState is cleared at once without waiting for the stop.
            Eyebrow("КОМФОРТ · CAN-TAP", "Комфорт", onBack, engine?.let { e -> {
                scope.launch(NonCancellable) { liveComfortStopEngine(e) }
                engineState.value = null
            } })
            if (engine == null) {
                // Stored as id|name. limit 2 keeps any further bars inside the name, and a value
                // with no bar yields one part and is dropped as null.
                val last = remember(engine) { prefs?.get(LAST_KEY)?.split("|", limit = 2)?.takeIf { it.size == 2 } }
                ComfortConnectContent(connecting, connectError, last, c, scanning, sc, scanErr, ::connectTo, devices)
            } else {
                ComfortConnected(engine, scope)
            }
        }
    }
}

/** One device of the scan list; tapping it connects. */
@Composable
internal fun DeviceRow(device: BleDevice, onConnect: (BleDevice) -> Unit) {
    val c = GcTheme.colors
    // Known devices get the accent background, border and icon tint; the whole row is the tap
    // target.
    Row(
        Modifier.fillMaxWidth().clip(GcRadius.lg)
            .background(if (device.known) c.accentSoft else c.surfaceInset)
            .border(1.dp, if (device.known) c.lineAccent else c.line, GcRadius.lg)
            .clickableNoRipple { onConnect(device) }
            .padding(GcSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
    ) {
        GcIcon(GcIconKind.Comfort, tint = if (device.known) c.accent else c.fgMuted, size = 18.dp)
        Column(Modifier.weight(1f)) {
            Text(device.name, color = c.fg, style = GcTheme.type.body)
            // Bonded devices come from the stored last adapter and carry no signal strength.
            Text(if (device.bonded) device.id else "${device.id} · ${device.rssi} dBm", color = c.fgSubtle, style = GcTheme.type.caption)
        }
        Text("Підключити", color = c.accent, style = GcTheme.type.label)
    }
}

/**
 * Shows the link status line, a stop button while transmitting, and three tab pills that choose
 * which tab body is drawn below, all from one collected state snapshot.
 */
@Composable
private fun ComfortConnected(engine: CanTapEngine, scope: CoroutineScope) {
    val c = GcTheme.colors
    val st by engine.state.collectAsState()
    // The selected tab lives only while this view is composed, so each new connection starts on
    // the control tab.
    var tab by remember { mutableStateOf(Tab.CONTROL) }
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.xs)) {
        // listOfNotNull drops fwVersion when it is null, so the status line never has an empty
        // part between separators.
        Text(
            c.cortexDot(listOfNotNull(
                if (st.connected) "Підключено" else "Зв'язок втрачено",
                st.fwVersion, "${st.speedKbps} kbps", if (st.listenOnly) "лише слухання" else "передача",
            ).joinToString(" · ")),
            color = c.fgMuted, style = GcTheme.type.caption,
        )
        // The status message and the error each add a line only when set.
        st.statusMessage?.let { Text(it, color = c.fgSubtle, style = GcTheme.type.caption) }
        st.error?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }
    }
    // A running transmission can always be cut short.
    if (st.txActive) GcButton("Зупинити передачу", { scope.launch { engine.stopTx() } }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
    Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Tab.entries.forEach { t -> PillToggle(t.label, tab == t, { tab = t }) }
    }
    when (tab) {
        Tab.CONTROL -> ControlTab(engine, st, scope)
        Tab.MONITOR -> MonitorTab(engine, st, scope)
        Tab.AUTO -> AutoTab(engine, st, scope)
    }
}

// ── Control tab: the keypad of learned buttons ──

@Composable
private fun ControlTab(engine: CanTapEngine, st: CanTapState, scope: CoroutineScope) {
    val c = GcTheme.colors
    // In advanced mode a tap on a learned key opens its settings instead of sending it.
    var advanced by remember { mutableStateOf(false) }
    var learning by remember { mutableStateOf(false) }
    var learnSlot by remember { mutableStateOf<Slot?>(null) }
    var settingsFor by remember { mutableStateOf<LearnedAction?>(null) }
    // A null slot means a new button started from the learn button rather than from a keypad slot.
    val onLearn: (Slot?) -> Unit = { learnSlot = it; learning = true }
    val onSettings: (LearnedAction) -> Unit = { settingsFor = it }

    // The wizard and a button's settings take the keypad's place while open.
    if (learning) {
        // The early return draws nothing else of the tab until the wizard calls its close
        // callback.
        LearnWizard(engine, st, learnSlot, scope) { learning = false }
        return
    }
    settingsFor?.let { a ->
        // Edits live here until saved; a different button starts from its own values.
        val period = remember(a) { mutableStateOf((a.replay.durationMs ?: 400).toFloat()) }
        val gap = remember(a) { mutableStateOf(a.replay.gapMs.toFloat()) }
        val off = remember(a) { mutableStateOf(a.offHex) }
        val mode = remember(a) { mutableStateOf(a.replay.mode) }
        val count = remember(a) { mutableStateOf(a.replay.count) }
        Box(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceRaised).border(1.dp, c.line, GcRadius.lg).padding(GcSpace.lg)) {
            // The third argument flags light buttons. Saving or deleting updates the engine first
            // and then closes the sheet by clearing settingsFor.
            ActionSettingsSheetContent(
                a, c, a.category == ButtonCategory.LIGHT, period, gap, off,
                onDelete = { engine.deleteAction(it.slug); settingsFor = null },
                onDismiss = { settingsFor = null },
                modeState = mode, countState = count,
                onSave = { engine.updateAction(it); settingsFor = null },
            )()
        }
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("КНОПКИ", Modifier.weight(1f))
        // Advanced mode changes what a tap on a learned key does; KeyTile's pointerInput keys pick
        // up the change.
        PillToggle("Налаштувати", advanced, { advanced = !advanced })
    }
    WINDOWS.forEach { w ->
        GcCardElevated(padding = PaddingValues(GcSpace.md)) {
            Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                Text(w.title, color = c.fg, style = GcTheme.type.label)
                Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    listOf(w.up, w.down).forEach { s ->
                        KeyTile(s, st.actions.firstOrNull { it.slug == s.slug }, advanced, engine, scope, onLearn, onSettings, Modifier.weight(1f))
                    }
                }
            }
        }
    }
    // Buttons learned outside the keypad's slots get keys of their own.
    val slugs = (WINDOWS.flatMap { listOf(it.up.slug, it.down.slug) } + KEYS.map { it.slug }).toSet()
    // Extra buttons use their name as both label and short text, with a generic bolt icon.
    val extra = st.actions.filter { it.slug !in slugs }.map { Slot(it.slug, it.name, it.name, it.category, GcIconKind.Bolt) }
    (KEYS + extra).chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            row.forEach { s ->
                KeyTile(s, st.actions.firstOrNull { it.slug == s.slug }, advanced, engine, scope, onLearn, onSettings, Modifier.weight(1f))
            }
            // Spacers pad a short last row so each of its keys keeps a third of the width.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    // Opens the wizard with no slot, so the saved button shows among the extra keys unless its
    // slugified name equals a fixed slug.
    GcButton("Навчити нову кнопку", { onLearn(null) }, Modifier.fillMaxWidth(), GcButtonVariant.Ghost) {
        GcIcon(GcIconKind.Plus, tint = c.fg, size = 16.dp)
    }
}

/**
 * One key. Unlearned, a tap opens the learn wizard. Learned: a tap replays it (TAP and DURATION),
 * a HOLD key sends while held; a light key blinks on a quick tap and stays on while held.
 */
@Composable
private fun KeyTile(
    slot: Slot,
    action: LearnedAction?,
    advanced: Boolean,
    engine: CanTapEngine,
    scope: CoroutineScope,
    onLearn: (Slot) -> Unit,
    onSettings: (LearnedAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    // Light keys get their blink-or-hold behaviour from the press handler, not from the tap
    // handler.
    val light = slot.category == ButtonCategory.LIGHT
    // The hold's start is awaited before its stop, so the OFF frame never overtakes the burst.
    var holdJob by remember { mutableStateOf<Job?>(null) }
    val holdStart: (LearnedAction) -> Unit = { a -> holdJob = scope.launch { engine.holdStart(a) } }
    // The job is read at release, before the new coroutine runs, so the stop waits for the start
    // that this press launched.
    val holdStop: (LearnedAction) -> Unit = { a -> val j = holdJob; scope.launch { j?.join(); engine.holdStop(a) } }
    Column(
        modifier.height(76.dp).clip(GcRadius.lg)
            .background(if (action != null) c.surfaceRaised else c.surfaceInset)
            .border(1.dp, if (action != null) c.lineStrong else c.line, GcRadius.lg)
            .pointerInput(action, advanced) {
                detectTapGestures(
                    onPress = { offset ->
                        if (light) handleLightPress(offset, action, advanced, onBlink = { a ->
                            scope.launch { blink(engine, a) }
                        }, onHoldStart = holdStart, onHoldStop = holdStop)
                        else controlGestureHold(action, advanced, holdStart, holdStop)
                    },
                    onTap = {
                        when {
                            // Unlearned keys open the wizard, and advanced mode opens settings.
                            // Only non-light keys outside HOLD mode replay on tap; light and HOLD
                            // keys do nothing here because onPress already handled them.
                            action == null -> onLearn(slot)
                            advanced -> onSettings(action)
                            !light && action.replay.mode != ReplayMode.HOLD -> scope.launch { engine.trigger(action) }
                        }
                    },
                )
            }
            .padding(GcSpace.sm),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GcIcon(slot.icon, tint = if (action != null) c.accent else c.fgFaint, size = 20.dp)
        Spacer(Modifier.height(GcSpace.xs))
        Text(slot.short, color = if (action != null) c.fg else c.fgSubtle, style = GcTheme.type.label, maxLines = 1)
        Text(if (action == null) "навчити" else if (advanced) "налаштувати" else "", color = c.fgFaint, style = GcTheme.type.caption)
    }
}

/** One blink of a light key: its ON frame for the blink period, then its OFF frame if it has one. */
private suspend fun blink(engine: CanTapEngine, a: LearnedAction) {
    val period = a.replay.durationMs ?: 400
    val gap = a.replay.effectiveGap
    // The ON frame repeats to fill the period: a 400 ms period with a 100 ms gap sends 4 frames,
    // and a gap longer than the period still sends 1.
    engine.tx(a.canId, a.dataHex, (period / gap).coerceAtLeast(1), gap)
    if (a.offHex.isNotBlank()) {
        // The OFF frame follows only after waiting out the period, and goes out 3 times at the
        // same gap.
        delay(period.toLong())
        engine.tx(a.canId, a.offHex, 3, gap)
    }
}

/**
 * Learns a button: the bus idle first (countdown), then the press, then the candidate frames to
 * test as start and stop and to save under a name.
 */
@Composable
private fun LearnWizard(engine: CanTapEngine, st: CanTapState, slot: Slot?, scope: CoroutineScope, onClose: () -> Unit) {
    val c = GcTheme.colors
    // Seconds left in the idle countdown, kept in a state object so learnWizardCountdown can
    // update it from its coroutine.
    val remain = remember { mutableStateOf(10) }
    var started by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf(slot?.label ?: "") }
    var startPick by remember { mutableStateOf<NewCandidate?>(null) }
    var stopPick by remember { mutableStateOf<NewCandidate?>(null) }
    // Until a start candidate is picked, the engine's winning candidate is used, so saving works
    // without any pick.
    val start = startPick ?: st.winningCandidate
    // Once the press has shown candidates, the live stream is paused to keep the link free.
    LaunchedEffect(st.candidates.isNotEmpty()) { learnWizardPauseStream(engine.state.value, engine) }
    // The close work runs in the shared scope, and onClose is called at once without waiting for
    // it. Saving ends the capture and cancelling stops the catch; either way, streaming is
    // switched back on if it was left off. Errors from stopCatch and setStreaming are swallowed.
    fun close(save: Boolean) {
        scope.launch {
            if (save) learnWizardEndCapture(engine) else runCatching { engine.stopCatch() }
            if (!engine.state.value.streaming) runCatching { engine.setStreaming(true) }
        }
        onClose()
    }
    Column(
        Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceRaised).border(1.dp, c.line, GcRadius.lg).padding(GcSpace.lg),
        verticalArrangement = Arrangement.spacedBy(GcSpace.md),
    ) {
        Text(slot?.label ?: "Нова кнопка", color = c.fg, style = GcTheme.type.title)
        when {
            // Nothing has been sent before Start; the button flips started and launches the
            // countdown.
            !started -> {
                Text("1. Не торкайся кнопок 10 с — вивчаю тишу шини.\n2. Потім натисни кнопку в авто.",
                    color = c.fgMuted, style = GcTheme.type.body)
                GcButton("Почати", {
                    started = true
                    scope.launch { learnWizardCountdown(engine, remain) }
                }, Modifier.fillMaxWidth())
            }
            // While the engine reports the Learning phase, only the countdown shows.
            st.catchPhase == CatchPhase.Learning ->
                Text("Вивчаю шину… не торкайся кнопок · ${remain.value} с", color = c.fg, style = GcTheme.type.body)
            else -> {
                if (st.candidates.isEmpty()) Text("Тисни кнопку", color = c.accent, style = GcTheme.type.heading)
                st.measuredGapMs?.let { Text("Період повтору ~$it мс", color = c.fgSubtle, style = GcTheme.type.caption) }
                // Picking a start replaces the default, and tapping the chosen stop again clears
                // it.
                st.candidates.forEach { k -> CandidateRow(k, c, k == start, k == stopPick, { startPick = k }, { stopPick = if (stopPick == k) null else k }) }
                if (start != null) Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    GcButton("Тест старт", { scope.launch { learnWizardStart(engine, start) } }, Modifier.weight(1f), GcButtonVariant.Secondary)
                    stopPick?.let { s ->
                        GcButton("Тест стоп", { scope.launch { learnWizardStop(engine, s) } }, Modifier.weight(1f), GcButtonVariant.Secondary)
                    }
                }
                GcTextField("Назва", name, { name = it }, placeholder = "Напр. Багажник")
                // The save button stays clickable and is only dimmed, so the same check is
                // repeated inside its click.
                val canSave = start != null && name.isNotBlank()
                GcButton("Зберегти", {
                    if (start != null && name.isNotBlank()) {
                        // A keypad slot supplies the slug and category, while a new button gets a
                        // slug from its trimmed name and the OTHER category. The gap is the
                        // measured repeat period, or 100 ms if none was measured. The OFF data is
                        // empty when no stop frame was chosen, which blink treats as having no OFF
                        // frame.
                        engine.saveAction(LearnedAction(
                            name = name.trim(), canId = start.canId, dataHex = start.dataHex,
                            slug = slot?.slug ?: LearnedAction.slugify(name.trim()),
                            category = slot?.category ?: ButtonCategory.OTHER,
                            speedKbps = st.speedKbps,
                            replay = ReplayParams(gapMs = st.measuredGapMs ?: 100),
                            offHex = stopPick?.dataHex.orEmpty(),
                        ))
                        close(true)
                    }
                }, Modifier.fillMaxWidth().graphicsLayer { alpha = if (canSave) 1f else 0.5f })
            }
        }
        // Cancel closes without saving in every phase.
        GcButton("Скасувати", { close(false) }, Modifier.fillMaxWidth(), GcButtonVariant.Ghost)
    }
}

@Composable
private fun CandidateRow(candidate: NewCandidate, c: GcColors, isStart: Boolean, isStop: Boolean, onStart: () -> Unit, onStop: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // The id shows as uppercase hex, so canId 677 appears as 0x2A5, followed by the data and
        // its count.
        Text("0x${candidate.canId.toString(16).uppercase(Locale.ROOT)} · ${candidate.dataHex} ×${candidate.count}",
            Modifier.weight(1f), color = c.fg, style = GcTheme.type.mono)
        PillToggle("Старт", isStart, onStart)
        PillToggle("Стоп", isStop, onStop)
    }
}

// ── Monitor tab: live frames, decoded signals, bus settings, raw console ──

@Composable
private fun MonitorTab(engine: CanTapEngine, st: CanTapState, scope: CoroutineScope) {
    val c = GcTheme.colors
    // Starts from the engine's current filter in uppercase hex, or empty when there is none; later
    // engine changes do not overwrite what has been typed.
    var filter by remember { mutableStateOf(st.filterId?.toString(16)?.uppercase(Locale.ROOT) ?: "") }
    var cmd by remember { mutableStateOf("") }
    Text("Кадрів ${st.frameCount} · ID ${st.distinctIds}" + (st.txResult?.let { " · TX ${it.ok} ok / ${it.fail} fail" } ?: ""),
        color = c.fg, style = GcTheme.type.body)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // Each toggle sends the opposite of the snapshot value it was drawn with.
        PillToggle("Потік", st.streaming, { scope.launch { engine.setStreaming(!st.streaming) } })
        PillToggle("Лише слухати", st.listenOnly, { scope.launch { engine.setListenOnly(!st.listenOnly) } })
        PillToggle("Нові кадри", st.watching, { scope.launch { engine.setWatch(!st.watching) } })
    }
    SectionLabel("ШВИДКІСТЬ ШИНИ")
    Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // The pill that matches the engine's current bus speed is shown as selected.
        listOf(83, 125, 250, 500).forEach { k -> PillToggle("$k k", st.speedKbps == k, { scope.launch { engine.setSpeed(k) } }) }
    }
    SectionLabel("ФІЛЬТР ID (hex)")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        TextField(filter, { filter = it.uppercase(Locale.ROOT) }, Modifier.weight(1f))
        // An empty or non-hex entry shows every id again.
        GcButton("Фільтр", { scope.launch { engine.setFilter(filter.trim().toIntOrNull(16)) } }, variant = GcButtonVariant.Secondary)
    }
    if (st.readings.isNotEmpty()) {
        SectionLabel("СИГНАЛИ")
        st.readings.values.forEach { r ->
            Row(Modifier.fillMaxWidth()) {
                Text(r.label, Modifier.weight(1f), color = c.fgMuted, style = GcTheme.type.body)
                // The value is rounded to a whole number, and trim removes the trailing space when
                // the unit is empty; 13.6 with V gives 14 V.
                Text(String.format(Locale.ROOT, "%.0f %s", r.value, r.unit).trim(), color = c.fg, style = GcTheme.type.body)
            }
        }
    }
    // Called on every recomposition of the tab rather than collected from state.
    val scout = engine.candidates()
    if (scout.isNotEmpty()) {
        SectionLabel("РОЗВІДКА СИГНАЛІВ")
        scout.forEach { k ->
            Text("${k.block}[${k.offset}] ${k.guess} · ${(k.confidence * 100).toInt()}% · ${k.note}", color = c.fgSubtle, style = GcTheme.type.caption)
        }
    }
    SectionLabel("КАДРИ")
    if (st.recentFrames.isEmpty()) Text("Кадрів ще нема", color = c.fgSubtle, style = GcTheme.type.caption)
    // At most the first 30 recent frames are listed.
    st.recentFrames.take(30).forEach { f ->
        Text("0x${f.canId.toString(16).uppercase(Locale.ROOT).padStart(3, '0')}  ${f.dataHex.chunked(2).joinToString(" ")}",
            color = c.fg, style = GcTheme.type.mono)
    }
    SectionLabel("КОНСОЛЬ")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        TextField(cmd, { cmd = it }, Modifier.weight(1f))
        GcButton("Надіслати", {
            // The text is taken before the field is cleared, and a failed send is swallowed.
            val line = cmd
            if (line.isNotBlank()) { cmd = ""; scope.launch { runCatching { engine.sendRaw(line) } } }
        }, variant = GcButtonVariant.Secondary)
        GcButton("HELLO", { scope.launch { runCatching { engine.hello() } } }, variant = GcButtonVariant.Ghost)
    }
    // Newest line on top.
    st.log.takeLast(40).asReversed().forEach { l ->
        Text((if (l.out) "→ " else "← ") + l.text, color = if (l.out) c.accent else c.fgMuted, style = GcTheme.type.mono)
    }
}

// ── Automation tab: rules = trigger frame → scene of learned buttons ──

@Composable
private fun AutoTab(engine: CanTapEngine, st: CanTapState, scope: CoroutineScope) {
    val c = GcTheme.colors
    var name by remember { mutableStateOf("") }
    var trigId by remember { mutableStateOf("") }
    var prefix by remember { mutableStateOf("") }
    // Slugs in tap order, which becomes the order of the scene's steps.
    var picked by remember { mutableStateOf(listOf<String>()) }
    if (st.automations.isEmpty()) Text("Правил ще нема. Правило запускає кнопки, щойно на шині з'являється кадр-тригер.",
        color = c.fgSubtle, style = GcTheme.type.caption)
    st.automations.forEach { a ->
        Column(
            Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceInset).border(1.dp, c.line, GcRadius.lg).padding(GcSpace.md),
            verticalArrangement = Arrangement.spacedBy(GcSpace.xs),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(a.name, Modifier.weight(1f), color = c.fg, style = GcTheme.type.label)
                // Toggling saves a copy with enabled flipped, and the list redraws from engine
                // state.
                PillToggle(if (a.enabled) "Увімкнено" else "Вимкнено", a.enabled, { engine.saveAutomation(a.copy(enabled = !a.enabled)) })
            }
            val t = a.trigger
            // FrameMatch rules show the id and the data prefix, or the any-data text when the
            // prefix is empty; other triggers show as manual. Steps show their label, or the slug
            // when the label is empty.
            Text(
                (if (t is Trigger.FrameMatch) "0x${t.canId.toString(16).uppercase(Locale.ROOT)} · ${t.prefix.ifEmpty { "будь-які дані" }}" else "вручну") +
                    " → " + a.steps.joinToString(", ") { s -> s.label.ifEmpty { s.buttonSlug } },
                color = c.fgSubtle, style = GcTheme.type.caption,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                GcButton("Запустити", { scope.launch { engine.runScene(a) } }, variant = GcButtonVariant.Secondary)
                GcButton("Видалити", { engine.deleteAutomation(a.id) }, variant = GcButtonVariant.Ghost)
            }
        }
    }
    SectionLabel("НОВЕ ПРАВИЛО")
    GcTextField("Назва правила", name, { name = it })
    GcTextField("CAN ID тригера (hex)", trigId, { trigId = it.uppercase(Locale.ROOT) }, placeholder = "порожньо — лише вручну")
    GcTextField("Початок даних (hex)", prefix, { prefix = it.uppercase(Locale.ROOT) }, placeholder = "напр. 08")
    SectionLabel("СЦЕНА")
    if (st.actions.isEmpty()) Text("Спершу навчи кнопку на вкладці «Керування».", color = c.fgSubtle, style = GcTheme.type.caption)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        st.actions.forEach { b ->
            PillToggle(b.name, b.slug in picked, { picked = if (b.slug in picked) picked - b.slug else picked + b.slug })
        }
    }
    // The save button is only dimmed when the form is incomplete; the click checks canSave again.
    val canSave = name.isNotBlank() && picked.isNotEmpty()
    GcButton("Зберегти правило", {
        if (canSave) {
            // An empty or non-hex id makes the rule Manual, which can only be run from its own
            // button; the prefix is used only for a FrameMatch trigger.
            val id = trigId.trim().toIntOrNull(16)
            // Picked slugs whose button has since been deleted are skipped. For example, if the
            // first step sends 5 frames at 100 ms, the second step gets preDelayMs 500, and the
            // first step keeps no delay.
            engine.saveAutomation(Automation(
                id = UUID.randomUUID().toString(), name = name.trim(), enabled = true,
                trigger = if (id != null) Trigger.FrameMatch(id, prefix.trim()) else Trigger.Manual,
                // Each step replays the button as it is tuned now.
                steps = picked.mapNotNull { slug -> st.actions.firstOrNull { it.slug == slug } }
                    .map { b -> RuleStep(b.slug, b.replay.effectiveCount, b.replay.effectiveGap, label = b.name) }
                    // A later step waits out the burst before it, which its own burst would replace.
                    .let { l -> l.mapIndexed { i, r -> if (i == 0) r else r.copy(preDelayMs = l[i - 1].count * l[i - 1].gapMs) } },
            ))
            // The form is cleared only after a save.
            name = ""; trigId = ""; prefix = ""; picked = emptyList()
        }
    }, Modifier.fillMaxWidth().graphicsLayer { alpha = if (canSave) 1f else 0.5f })
}

/**
 * Runs inside detectTapGestures' onPress for light keys and splits a press into a blink or a hold
 * by how long the finger stays down; the callbacks do the sending.
 */
internal suspend fun PressGestureScope.handleLightPress(
    offset: Offset,
    action: LearnedAction?,
    advanced: Boolean,
    onBlink: (LearnedAction) -> Unit,
    onHoldStart: (LearnedAction) -> Unit,
    onHoldStop: (LearnedAction) -> Unit,
) {
    // Without a learned action, or in advanced mode, the press triggers nothing.
    if (action == null || advanced) return
    // A release within 180 ms is a blink; anything longer is a hold until release.
    val released = withTimeoutOrNull(180) { tryAwaitRelease() } ?: false
    // The blink is sent only after the finger is already up, so nothing goes out while a quick tap
    // is still pressed.
    if (released) {
        onBlink(action)
    } else {
        // Sending starts once the press has lasted 180 ms.
        onHoldStart(action)
        // Stop fires whether the finger lifts or the gesture is cancelled, because the result is
        // ignored.
        tryAwaitRelease()
        onHoldStop(action)
    }
}
