/*
 * Runs an air-suspension control screen in two phases. First it scans with a CanTapScanner and
 * connects, by itself, to the first device whose name contains "Diag". Once an AirSuspensionEngine
 * has started, it shows a control panel bound to that engine's state flow. LiveSuspension keeps
 * the engine in a nullable Compose state: it is set only after start() succeeds, and clearing it
 * on disconnect swaps back to the scan screen with auto-connect turned off. Most panel actions are
 * launched on a remembered coroutine scope and wait until busy is null. Presets live in four
 * slots, saved under one prefs key as a '|'-joined string.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.CanTapScanner
import com.drarolix.ui.platform.AppPrefs
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import com.drarolix.core.obd.N51Dtc
import java.util.Locale
import com.drarolix.core.obd.AirDiag
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Prefs key for the preset string. It is read once when SuspensionUi first builds its template
 * state, and written by saveTemplates.
 */
private const val TPL_KEY = "air_templates"

// Parses "x,y,z" into an offset; anything but exactly three integers yields null.
private fun parseOffset(s: String): AirSuspensionEngine.Offset? {
    // Tokens that are not integers are dropped before the count is checked. So "10, -5,3" gives
    // Offset(10,-5,3), "10,x,3" leaves two values and gives null, and "1,2,x,3" still gives
    // Offset(1,2,3).
    val p = s.split(",").mapNotNull { it.trim().toIntOrNull() }
    return if (p.size == 3) AirSuspensionEngine.Offset(p[0], p[1], p[2]) else null
}

// ── Main composable: connect screen until an engine is running, then the suspension UI ──
@Composable
fun LiveSuspension(scanner: () -> CanTapScanner, prefs: AppPrefs? = null, onBack: (() -> Unit)? = null) {
    // This scope is tied to LiveSuspension's composition, so its jobs are cancelled when the
    // screen leaves. That is why the dispose path launches stopLink with NonCancellable.
    val scope = rememberCoroutineScope()
    // The factory runs once per composition, so connectTo's linkFor and the dispose-time stop both
    // use the same scanner instance.
    val sc = remember { scanner() }
    // A non-null engine means start() has finished. That alone decides which screen is shown
    // below.
    var engine by remember { mutableStateOf<AirSuspensionEngine?>(null) }
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }
    // Starts true and is set to false only by the disconnect lambda. Nothing here sets it back, so
    // auto-connect stays off until this composable is recreated.
    var autoConnect by remember { mutableStateOf(true) }
    // On leaving composition, the scanner is stopped and a stopLink is launched for whichever
    // engine is active; NonCancellable lets it run although the scope is cancelled as it leaves.
    DisposableEffect(Unit) { onDispose { sc.stop(); engine?.let { e -> scope.launch(NonCancellable) { e.stopLink() } } } }

    // Builds a new engine for each attempt and publishes it only after start() succeeds, so the UI
    // never sees a half-started engine. On failure it keeps the exception message, or fixed text
    // if the message is null, and tries to stop that engine's link.
    fun connectTo(dev: BleDevice) {
        // Both the auto-connect effect and the row buttons call this. A second call while a start
        // is still in flight returns at once instead of opening a second link.
        if (connecting) return
        connecting = true; connectError = null
        // The link comes from the scanner by device id. The engine is a local until start() has
        // succeeded.
        val eng = AirSuspensionEngine(sc.linkFor(dev.id))
        scope.launch {
            runCatching { eng.start() }
                .onSuccess { engine = eng; connecting = false }
                .onFailure { connectError = it.message ?: "\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043f\u0456\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0438\u0441\u044f"; connecting = false
                    // A failing stopLink is caught and ignored, so it cannot replace the connect
                    // error already shown.
                    runCatching { eng.stopLink() } }
        }
    }
    // Copied into a local so the delegated state can be smart-cast. The disconnect lambda also
    // captures this exact engine, not whatever the state holds later.
    val e = engine
    if (e == null) SuspensionConnect(sc, connecting, connectError, autoConnect, onBack, ::connectTo)
    else SuspensionUi(e, prefs, onBack) {
        // Verbindung getrennt → zurück auf den Scan-Screen.
        autoConnect = false                   // don't auto-reconnect to the one we just left
        // The link stop is launched but not awaited. The state below is cleared at once, so the
        // scan screen appears while the old link may still be closing.
        scope.launch { runCatching { e.stopLink() } }
        // Clearing engine makes the next recomposition take the SuspensionConnect branch.
        engine = null; connecting = false; connectError = null
    }
}

/**
 * Does the same reset as LiveSuspension's disconnect lambda, but through MutableState holders.
 * Here stopLink runs under NonCancellable, so it finishes even if the scope is cancelled first.
 */
private fun disconnectAndReset(
    scope: CoroutineScope,
    autoConnect: MutableState<Boolean>,
    e: AirSuspensionEngine,
    engine: MutableState<AirSuspensionEngine?>,
    connecting: MutableState<Boolean>,
    connectError: MutableState<String?>,
) {
    autoConnect.value = false
    // NonCancellable keeps the stop running even if the scope's job is cancelled after this
    // launch.
    scope.launch(NonCancellable) {
        runCatching { e.stopLink() }
    }
    // The state is cleared straight away, before the launched stop has finished.
    engine.value = null
    connecting.value = false
    connectError.value = null
}

/**
 * Apart from lastTried, this screen holds no state of its own. It shows the scanner's flows,
 * starts the scan once, and hands each chosen device to onConnect, either automatically or from a
 * row button.
 */
@Composable
private fun SuspensionConnect(
    sc: CanTapScanner,
    connecting: Boolean,
    connectError: String?,
    autoConnect: Boolean,
    onBack: (() -> Unit)?,
    onConnect: (BleDevice) -> Unit,
) {
    val c = GcTheme.colors
    // The scanner exposes scanning, devices and error as state flows. collectAsState recomposes
    // this screen whenever any of them changes.
    val scanning by sc.scanning.collectAsState()
    val devices by sc.devices.collectAsState()
    val scanErr by sc.error.collectAsState()

    // Сканируем при входе; найденный Diag подключаем сами, один раз на каждый id.
    LaunchedEffect(Unit) { sc.start() }
    // The match ignores case, so "ecu-diag-01" counts. If several names match, list order decides.
    val diag = devices.firstOrNull { it.name.contains("Diag", ignoreCase = true) }
    // Remembered only while the connect screen is shown, so it starts at null again after a
    // disconnect. Auto-connect is then blocked by autoConnect being false, not by this value.
    var lastTried by remember { mutableStateOf<String?>(null) }
    // Keyed on the Diag id and autoConnect, so it re-runs when a different Diag appears or the
    // flag changes. connecting is not a key: a failed attempt is not retried for the same id,
    // because lastTried already holds it.
    LaunchedEffect(diag?.id, autoConnect) {
        // Example: Diag "A" fails to connect, so lastTried stays "A" and nothing retries. If Diag
        // "B" then appears, the key changes and B is tried once.
        if (autoConnect && diag != null && diag.id != lastTried && !connecting) {
            lastTried = diag.id
            onConnect(diag)
        }
    }

    GcScreen {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GcSpace.xl)
                .padding(top = GcSpace.xxl, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // No disconnect action is passed here; there is no engine yet on this screen.
            Eyebrow("КОМФОРТ · AIRMATIC", "Підвіска", onBack = onBack)
            GcCardElevated {
                Column(
                    Modifier.fillMaxWidth().padding(GcSpace.md),
                    verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    Text(
                        if (connecting) "Підключаюсь до Diag…" else "Знаходжу стенд…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.text,
                    )
                    Text(
                        "Йде скан. Знайдено Diag — підключусь сам.",
                        style = MaterialTheme.typography.labelSmall,
                        color = c.muted,
                    )
                    // Set by connectTo when start() fails. It is cleared on the next connect
                    // attempt or on disconnect.
                    connectError?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = c.crit)
                    }
                    SectionLabel("ЗНАЙДЕНІ ПРИСТРОЇ")
                    // A scan error takes priority over the device list. scanErr is a delegated
                    // property, so it cannot be smart-cast and is read again with !!.
                    if (scanErr != null) {
                        Text(scanErr!!, style = MaterialTheme.typography.labelSmall, color = c.crit)
                    } else if (devices.isEmpty()) {
                        // An empty list shows the spinner only while scanning is true. Otherwise
                        // it shows the not-found text.
                        Row(
                            Modifier.fillMaxWidth().padding(GcSpace.md),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                        ) {
                            // Spinner and text read the same scanning flag, so they change
                            // together.
                            if (scanning) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = c.accent,
                                    strokeWidth = 2.dp,
                                )
                            }
                            Text(
                                if (scanning) "Читаю ECO32 + ESP32-C3 (CAN-tap)…"
                                else "Пристроїв не знайдено",
                                style = MaterialTheme.typography.labelSmall,
                                color = c.muted,
                            )
                        }
                    } else {
                        // Each row's button is disabled while connecting. connectTo's own guard
                        // also covers a tap that lands before the flag is seen.
                        devices.forEach { d ->
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(d.name, style = MaterialTheme.typography.labelMedium, color = c.text)
                                    Text(d.id, style = MaterialTheme.typography.labelSmall, color = c.muted)
                                }
                                FaultBtn("Підключити", accent = true, enabled = !connecting) {
                                    onConnect(d)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the running engine's state and sends every change as an engine call launched on a scope
 * tied to this screen. The engine's state flow is read back through collectAsState, so each screen
 * element follows it.
 */
@Composable
private fun SuspensionUi(engine: AirSuspensionEngine, prefs: AppPrefs?, onBack: (() -> Unit)?, onDisconnect: () -> Unit) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val hz = LocalHapticFeedback.current
    // One snapshot supplies session, backup, busy, height, calibration, diagnostics, faults and
    // error. All the gating below reads from it.
    val st by engine.state.collectAsState()
    // Local selection only. It is passed to startHold when a pad is pressed and is not stored in
    // the engine.
    var axis by remember { mutableStateOf(AirSuspensionEngine.Axis.ALL) }
    // 4 слоти пресетів, збережені в prefs через «|»
    val templatesState = remember { mutableStateOf(run {
        // Example: the saved string "10,0,-5||3,3,3" splits into three parts and becomes
        // [Offset(10,0,-5), null, Offset(3,3,3), null]. With no prefs, the empty string gives four
        // nulls. Parts beyond the fourth are ignored.
        val saved = prefs?.get(TPL_KEY) ?: ""
        saved.split("|").let { List(4) { i -> it.getOrNull(i)?.let { parseOffset(it) } } }
    }) }
    val templates by templatesState
    var confirmClear by remember { mutableStateOf(false) }
    // тримання доступне лише у сесії з бекапом і коли нічого не виконується
    val ready = st.session && st.backup != null && st.busy == null
    GcScreen {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = GcSpace.xl).padding(top = GcSpace.xxl, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg)) {
            Eyebrow("КОМФОРТ · AIRMATIC", "Підвіска", onBack, onDisconnect)

            // поточна висота
            GcCardElevated(padding = PaddingValues(GcSpace.lg)) {
                // Height stays null until it has been read; a dash is shown in its place.
                val h = st.height
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(h?.let { "${it.fl}/${it.fr}/${it.rear} мм" } ?: "—", Modifier.weight(1f),
                        color = c.fg, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    // A tap while busy is ignored silently. Only the busy check blocks it, not the
                    // button's look.
                    GcButton("Зчитати", { if (st.busy == null) scope.launch { engine.refreshHeight() } },
                        variant = GcButtonVariant.Ghost)
                }
            }

            // стан заводського бекапу
            val hasBackup = st.session && st.backup != null
            // Green or amber styling follows the same hasBackup flag as the icon and texts below.
            Row(Modifier.fillMaxWidth().clip(GcRadius.lg)
                .background(if (hasBackup) c.successSoft else c.warningSoft)
                .border(1.dp, if (hasBackup) c.success else c.warning, GcRadius.lg)
                .padding(GcSpace.md),
                verticalAlignment = Alignment.CenterVertically) {
                GcIcon(GcIconKind.Shield, tint = if (hasBackup) c.success else c.warning, size = 20.dp)
                Spacer(Modifier.width(GcSpace.md))
                Column(Modifier.weight(1f)) {
                    Text(if (hasBackup) "Заводський бекап збережено" else "Бекап ще не знято",
                        color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(st.backup?.let { "$it мм" } ?: "знімається при відкритті сесії",
                        color = c.fgSubtle, fontSize = 12.sp)
                }
                // Shown only inside a session. Unlike most actions, it is not gated on busy.
                if (st.session) GcButton("Бекап", { scope.launch { engine.refreshBackup() } },
                    variant = GcButtonVariant.Ghost)
            }
            // тьмяніє, поки виконується операція
            Box(Modifier.fillMaxWidth().graphicsLayer { alpha = if (st.busy != null) 0.5f else 1f }) {
            // The wrapping graphicsLayer only dims the button. It is the busy check in onClick
            // that actually blocks taps.
            GcButton(
                if (st.session) "Закрити сесію" else "Відкрити сесію",
                onClick = { if (st.busy == null) scope.launch { if (st.session) engine.closeSession() else engine.openSession() } },
                modifier = Modifier.fillMaxWidth(),
                variant = if (st.session) GcButtonVariant.Secondary else GcButtonVariant.Primary,
            ) { GcIcon(GcIconKind.Bolt, tint = if (st.session) c.fg else Color.White, size = 18.dp) }
            }
            // поточна операція
            st.busy?.let { Text("$it…", Modifier.fillMaxWidth(), color = c.fgMuted, fontSize = 12.sp, textAlign = TextAlign.Center) }

            // вісь як сегмент, щоб оком бачити ЯКУ тримаєш
            Row(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceInset).padding(3.dp)) {
                // Tapping a segment changes only the local axis, which the next hold uses. No
                // engine call is made.
                listOf(AirSuspensionEngine.Axis.ALL to "Все",
                    AirSuspensionEngine.Axis.FRONT to "Перед",
                    AirSuspensionEngine.Axis.REAR to "Зад").forEach { (a, l) ->
                    Box(Modifier.weight(1f).clip(GcRadius.md)
                        .background(if (axis == a) c.surfaceRaised else Color.Transparent)
                        .clickableNoRipple { axis = a }.padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center) {
                        Text(l, color = if (axis == a) c.fg else c.fgMuted, fontSize = 13.sp,
                            fontWeight = FontWeight.Medium)
                    }
                }
            }
            // onHold is a plain (Boolean) -> Unit, so startHold and endHold are called straight
            // from the gesture handler, not launched. The up and down pads differ only in the
            // first startHold argument.
            HoldPad("Вгору", GcIconKind.ArrowUp, ready) { down -> if (down) engine.startHold(false, axis) else engine.endHold() }
            Box(Modifier.fillMaxWidth().graphicsLayer { alpha = if (st.busy != null) 0.5f else 1f }) {
            // The dimming wrapper is visual only; the busy check inside onClick is the real gate.
            GcButton("Сток / у завод", onClick = { if (st.busy == null) scope.launch { engine.toFactory() } },
                modifier = Modifier.fillMaxWidth().height(56.dp), variant = GcButtonVariant.Secondary) {
                GcIcon(GcIconKind.Shield, tint = c.fg, size = 18.dp)
            }
            }
            HoldPad("Вниз", GcIconKind.ArrowDown, ready) { down -> if (down) engine.startHold(true, axis) else engine.endHold() }
            // постійна стійка: фіксація висоти через калібрування
            if (st.session) {
                // Three states: true means calibrated, false means not saved, and null means
                // unknown. Each value picks its own colour and text below.
                val cal = st.calibrated
                Column(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceInset)
                    .border(1.dp, if (cal == true) c.lineAccent else c.line, GcRadius.lg)
                    .padding(GcSpace.md), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GcIcon(GcIconKind.Bolt, tint = if (cal == true) c.accent else c.fgMuted, size = 18.dp)
                        Spacer(Modifier.width(GcSpace.sm))
                        Column(Modifier.weight(1f)) {
                            Text("Постійна стійка", color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(when (cal) {
                                true -> "калібрування активне — переживе запалення"
                                false -> "не збережено — після запалення авто підрівняється назад"
                                null -> "стан невідомий"
                            }, color = c.fgSubtle, fontSize = 12.sp)
                        }
                    }
                    val h = st.height
                    // Calibration needs a real height reading, so the button is offered only once
                    // height is known. Its label shows the values that will be fixed.
                    if (h == null) Text("Спершу зчитай висоту — калібруємо по реальних мм",
                        color = c.fgSubtle, fontSize = 12.sp)
                    else GcButton("Зафіксувати ${h.fl}/${h.fr}/${h.rear} мм",
                        { if (st.busy == null) scope.launch { calibrateOffset(engine, h) } }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
                    // Shown when calibration is active or unknown. It is hidden only when the
                    // state is known to be false.
                    if (cal != false) GcButton("Скасувати калібрування",
                        { if (st.busy == null) scope.launch { engine.uncalibrate() } },
                        Modifier.fillMaxWidth(), GcButtonVariant.Ghost)
                }
            }

            // порожній слот зберігає поточну висоту, заповнений — застосовує пресет
            Text("ПРЕСЕТИ", color = c.fgSubtle, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            // Always four slots, because the template list is built with List(4).
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                // A tap on an empty slot captures the current height into that slot. A tap on a
                // filled slot applies its offset. Both need an open session and no operation
                // running.
                templates.forEachIndexed { i, t ->
                    Box(Modifier.weight(1f).height(66.dp).clip(GcRadius.lg)
                        .background(if (t != null) c.accentSoft else c.surfaceInset)
                        .border(1.dp, if (t != null) c.lineAccent else c.line, GcRadius.lg)
                        .clickableNoRipple {
                            if (st.session && st.busy == null) {
                                if (t != null) scope.launch { engine.applyOffset(t) }
                                else scope.launch {
                                    // The slot is filled only if captureOffset returns a value; on
                                    // null the slot stays empty. A fresh list is assigned rather
                                    // than mutated in place so the state change is seen and the
                                    // row recomposes, and the list is saved to prefs.
                                    captureTemplate(engine, templatesState, i, prefs)
                                }
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        // Filled slots show their three values; empty ones show a plus icon.
                        if (t != null) Text("${t.fl}/${t.fr}/${t.rear}", color = c.fg, fontSize = 11.sp,
                            fontWeight = FontWeight.Medium) else GcIcon(GcIconKind.Plus, tint = c.fgSubtle, size = 18.dp)
                    }
                }
            }

            // ДІАГНОСТИКА + ПОМИЛКИ — лише у відкритій сесії; стерти — по підтвердженню.
            if (st.session) {
                // The label reads "Зчитати" before the first diagnostics read and "Оновити" once
                // st.diag is set.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ДІАГНОСТИКА", modifier = Modifier.weight(1f), color = c.fgSubtle, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium)
                    Text(if (st.diag == null) "Зчитати" else "Оновити", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) scope.launch { engine.refreshDiagnostics() } }, color = c.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // Nothing is shown until a snapshot exists.
                st.diag?.let { DiagPanel(it) }

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ПОМИЛКИ МОДУЛЯ", modifier = Modifier.weight(1f), color = c.fgSubtle, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium)
                    // Shown only when a non-empty fault list is loaded. The tap opens the confirm
                    // dialog rather than clearing.
                    if (!st.faults.isNullOrEmpty()) Text("Стерти", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) confirmClear = true }, color = c.danger, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(GcSpace.md))
                    Text(if (st.faults == null) "Зчитати" else "Оновити", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) scope.launch { engine.refreshFaults() } }, color = c.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // A null list shows nothing. An empty list shows FaultList's no-faults message.
                st.faults?.let { FaultList(it) }
            }

            // Engine errors are shown as text at the bottom of the panel.
            st.error?.let { Text(it, color = c.danger, fontSize = 12.sp) }
            // аварійний стоп — велика червона кнопка окремо
            if (st.session) Box(Modifier.fillMaxWidth().height(56.dp).clip(GcRadius.lg)
                .background(c.danger).clickableNoRipple {
                    // Not gated on busy, so stop can be sent during any running operation. The
                    // haptic fires before the launch.
                    hz.performHapticFeedback(HapticFeedbackType.LongPress)
                    scope.launch { engine.stop() }
                }, contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    GcIcon(GcIconKind.Shield, tint = Color.White, size = 18.dp)
                    Text("АВАРІЙНИЙ СТОП", color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    // підтвердження стирання пам'яті помилок
    if (confirmClear) Dialog(onDismissRequest = { confirmClear = false }) {
        // This dialog is shown while confirmClear is true. Dismissing it or pressing cancel only
        // resets the flag.
        Column(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surface).padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Text("Стерти пам'ять помилок?", color = c.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Історія зникне назавжди. Якщо несправність реальна — код з\u02bcявиться знову.", color = c.fgMuted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                // Busy was checked when the dialog opened, not here, so clearFaults is launched as
                // soon as the user confirms.
                GcButton("Стерти", { confirmClear = false; scope.launch { engine.clearFaults() } }, variant = GcButtonVariant.Primary)
                GcButton("Скасувати", { confirmClear = false }, variant = GcButtonVariant.Ghost)
            }
        }
    }
}

// Small helpers that read and write suspension UI state (state, axis, templates, confirm-clear flag)
// and save the offset templates to preferences.

private fun readSuspensionState(st: State<AirSuspensionEngine.State>) = st.value
private fun readAxis(axisState: MutableState<AirSuspensionEngine.Axis>) = axisState.value
private fun writeAxis(axisState: MutableState<AirSuspensionEngine.Axis>, axis: AirSuspensionEngine.Axis) { axisState.value = axis }
private fun readTemplates(templatesState: MutableState<List<AirSuspensionEngine.Offset?>>) = templatesState.value
private fun writeTemplates(templatesState: MutableState<List<AirSuspensionEngine.Offset?>>, list: List<AirSuspensionEngine.Offset?>) { templatesState.value = list }
/**
 * The state is updated first so the row recomposes, then the list is saved. Example:
 * [Offset(10,0,-5), null, null, Offset(3,3,3)] becomes "10,0,-5|||3,3,3", which the loader at
 * startup reads back into the same four slots. With null prefs the change lasts only in memory.
 */
internal fun saveTemplates(prefs: AppPrefs?, templatesState: MutableState<List<AirSuspensionEngine.Offset?>>, list: List<AirSuspensionEngine.Offset?>) {
    writeTemplates(templatesState, list)
    // Stored as "fl,fr,rear" entries joined by '|'; a missing entry becomes an empty string
    prefs?.set(TPL_KEY, list.joinToString("|") { it?.let { o -> "${o.fl},${o.fr},${o.rear}" } ?: "" })
}
private fun readConfirmClear(confirmClearState: MutableState<Boolean>) = confirmClearState.value
private fun writeConfirmClear(confirmClearState: MutableState<Boolean>, value: Boolean) { confirmClearState.value = value }

/**
 * A closed set of screen states: a prompt, running, two failure cases and a result carrying a
 * SuspensionResult. Because it is sealed, a when over it can be exhaustive without an else branch.
 */
private sealed interface SuspState {
    data object Prompt : SuspState
    data object Running : SuspState
    data object BtFault : SuspState
    /** COM-порт обрано, але не вийшло відкрити (зайнятий/неіснуючий). */
    data object OpenFault : SuspState
    data class Result(val r: SuspensionResult) : SuspState
}

/**
 * Each of the four readings is nullable, and WList shows only the ones that are set.
 */
private data class WState(
    val temp: Float? = null,
    val battery: Float? = null,
    val throttle: Float? = null,
    val ngb: Float? = null,
)

@Composable
private fun WList(w: WState) {
    /**
     * Labels are added in a fixed order, and null readings are skipped.
     */
    val items = buildList {
        w.temp?.let { add("Темп. охол." to it) }
        w.battery?.let { add("Батарея" to it) }
        w.throttle?.let { add("Дросельна" to it) }
        w.ngb?.let { add("NGB сигнал" to it) }
    }
    /**
     * With no readings at all, a waiting text is shown and the composable returns before the list
     * layout.
     */
    if (items.isEmpty()) {
        Text("Очікування…", color = GcTheme.colors.fgSubtle, fontSize = 11.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        items.forEach { (name, value) ->
            Row(verticalAlignment = Alignment.Bottom) {
                Text(name, color = GcTheme.colors.fgSubtle, fontSize = 10.sp,
                    modifier = Modifier.weight(1f))
                // Locale.ROOT keeps a dot as the decimal separator on every device locale. For
                // example, 13.8f shows as "13.80 В".
                Text(
                    String.format(Locale.ROOT, "%.2f В", value),
                    color = GcTheme.colors.fgMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

@Composable
private fun FaultList(faults: List<N51Dtc.Fault>) {
    val c = GcTheme.colors
    // An empty list means the read found no faults, so a success-coloured message is shown. A null
    // list never reaches here.
    if (faults.isEmpty()) {
        Text("\u041f\u043e\u043c\u0438\u043b\u043e\u043a \u043d\u0435\u043c\u0430", color = c.success, fontSize = 12.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // Активні зверху.
        faults.sortedByDescending { it.present }.forEach { f ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GcRadius.lg)
                    .background(if (f.present) c.dangerSoft else c.surfaceInset)
                    .border(1.dp, if (f.present) c.danger else c.line, GcRadius.lg)
                    .padding(GcSpace.md),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each card shows the code with a present or history tag, then the fault text
                    // beneath it.
                    Text(f.code, color = c.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(GcSpace.sm))
                    Text(
                        if (f.present) "зараз" else "в історії",
                        color = if (f.present) c.danger else c.fgSubtle,
                        fontSize = 11.sp,
                    )
                }
                Text(f.text, color = c.fgMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun DiagPanel(d: AirDiag.Snapshot) {
    val c = GcTheme.colors
    // Remembered per snapshot, so it is recomputed only when a new snapshot arrives. It is
    // compared by identity at the card loop.
    val outlier = remember(d) { d.currentOutlier() }
    // The largest raw current, but at least 1, so the bar fraction never divides by zero. Example:
    // currents 120, 300 and 0 give maxCur 300 and bar widths of 0.4, 1.0 and 0. No valves gives 1.
    val maxCur = remember(d) { (d.valves.maxOfOrNull { it.currentRaw } ?: 0).coerceAtLeast(1) }
    Column(
        verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Diagnostic concerns, shown in a danger tone.
        if (d.concerns.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GcRadius.lg)
                    .background(c.dangerSoft)
                    .border(1.dp, c.danger, GcRadius.lg)
                    .padding(GcSpace.md),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each concern string is shown as its own line in the danger box.
                for (line in d.concerns) {
                    Text(line, color = c.fg, fontSize = 12.sp)
                }
            }
        }
        // Per-corner valve cards with the raw current as the main figure.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            for (v in d.valves) {
                // A card is marked bad if it has a fault flag, an output stage fault, or is the
                // outlier. The outlier test uses ===, so only that same object counts, not an
                // equal copy.
                val bad = v.fault || v.outputStageFault || v === outlier
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(GcRadius.lg)
                        .background(if (bad) c.dangerSoft else c.surfaceInset)
                        .border(1.dp, if (bad) c.danger else c.line, GcRadius.lg)
                        .padding(GcSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        v.corner.name,
                        color = c.fgMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        v.currentRaw.toString(),
                        color = c.fg,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Thin proportional bar vs the strongest valve.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(GcRadius.sm)
                            .background(c.line),
                    ) {
                        // The inner bar's width is this valve's share of maxCur. The outer box is
                        // the full-width track behind it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(v.currentRaw.toFloat() / maxCur)
                                .height(4.dp)
                                .clip(GcRadius.sm)
                                .background(if (bad) c.danger else c.accent),
                        )
                    }
                    // Duty percent and the energised state share one subtitle line, for example
                    // "40% · вкл".
                    Text(
                        "${v.dutyPercent}% · " + if (v.energised) "вкл" else "вимк",
                        color = c.fgSubtle,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        Text(
            "струм — сира шкала АЦП; порівнюй між клапанами",
            color = c.fgSubtle,
            fontSize = 10.sp,
        )
        // The pressure line appears only when pressureRaw is present. A missing sensor voltage
        // shows as a dash.
        d.pressureRaw?.let { seen ->
            Text(
                "Ресивер: $seen · живлення датчика ${d.pressureVoltRaw ?: "—"} (сирі)",
                color = c.fgMuted,
                fontSize = 12.sp,
            )
        }
        // Per-corner sensor readings; a split over 20 between the two channels is highlighted.
        if (d.sensorVolts.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each entry is split into a corner and two channel readings. Example: 512 and 480
                // differ by 32, which is over 20, so the line turns amber. A gap of exactly 20 is
                // not highlighted.
                for ((corner, a, b) in d.sensorVolts) {
                    val split = kotlin.math.abs(a - b)
                    Text(
                        "${corner.label}: датчик $a / $b" +
                            if (split > 20) "  ← розбіжність каналів" else "",
                        color = if (split > 20) c.warning else c.fgSubtle,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // Only the flags that are on.
        val on = d.flags.filter { it.on }
        // The line is left out entirely when no flag is on.
        if (on.isNotEmpty()) {
            Text(
                on.joinToString(" · ") { it.label },
                color = c.fgSubtle,
                fontSize = 11.sp,
            )
        }
    }
}

// A hold-to-press pad that fills with the accent colour while held
// and reports the hold state through a callback.
@Composable
private fun HoldPad(label: String, icon: GcIconKind, enabled: Boolean, onHold: (Boolean) -> Unit) {
    // onHold(true) is sent at press and onHold(false) after release. tryAwaitRelease returns both
    // when the finger lifts and when the gesture is cancelled, so both paths run the same release
    // steps.
    val c = GcTheme.colors
    val haptic = LocalHapticFeedback.current
    // Drives only the colours. The engine learns of a hold through onHold, not through this value.
    var held by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth().height(72.dp)
        .clip(GcRadius.lg)
        .background(if (held) c.accent else c.surfaceRaised)
        .border(1.dp, if (held) c.accent else c.lineStrong, GcRadius.lg)
        .then(if (enabled) Modifier.pointerInput(Unit) {
            detectTapGestures(onPress = {
                GcHaptics.tickStrong(haptic); onHold(true); held = true
                tryAwaitRelease(); held = false; onHold(false); GcHaptics.tickStrong(haptic)
            })
        } else Modifier),
        contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            GcIcon(icon, tint = if (held) c.fgOnAccent else if (enabled) c.fg else c.fgFaint, size = 26.dp)
            Text(label, color = if (held) c.fgOnAccent else if (enabled) c.fg else c.fgFaint,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Header row: an optional back button, the eyebrow and title labels,
// and an optional disconnect action.
@Composable
internal fun Eyebrow(eyebrow: String, title: String, onBack: (() -> Unit)?, onDisconnect: (() -> Unit)? = null) {
    // The back circle appears only when onBack is given, and the disconnect text only when
    // onDisconnect is given. So the connect screen shows just the back button.
    val c = GcTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            // RoundedCornerShape(50) means 50 percent corners, which turns the 34dp square into a
            // circle.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(50)).background(c.surfaceRaised).clickableNoRipple(onBack),
                contentAlignment = Alignment.Center,
            ) { Text("‹", color = c.fg, fontSize = 22.sp) }
            Spacer(Modifier.width(GcSpace.md))
        }
        Column(Modifier.weight(1f)) {
            Text(eyebrow, color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Text(title, color = c.fg, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        if (onDisconnect != null) {
            Text("Відʼєднати", color = c.fgMuted, fontSize = 12.sp,
                modifier = Modifier.clickableNoRipple(onDisconnect))
        }
    }
}

/** Small pill action of the suspension screen: accent-tinted when [accent], faded and inert when not [enabled]. */
@Composable
private fun FaultBtn(label: String, accent: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabling does two things: it halves the alpha and drops the click modifier, so the pill
    // still shows but ignores taps.
    val c = GcTheme.colors
    Box(
        Modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .clip(GcRadius.pill)
            .background(if (accent) c.accentSoft else c.surfaceInset)
            .border(1.dp, if (accent) c.lineAccent else c.line, GcRadius.pill)
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(label, color = if (accent) c.accent else c.fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
