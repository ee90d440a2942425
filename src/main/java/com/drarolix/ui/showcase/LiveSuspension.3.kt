package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.launch

@Composable
private fun SuspensionUi(engine: AirSuspensionEngine, prefs: AppPrefs?, onBack: () -> Unit, onDisconnect: () -> Unit) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val hz = LocalHapticFeedback.current
    // Every state change from the engine recomposes this screen, so all the busy and session
    // checks read the latest values.
    val st by engine.state.collectAsState()
    var axis by remember { mutableStateOf(AirSuspensionEngine.Axis.ALL) }
    // 4 слоти пресетів, збережені в prefs через «|»
    var templates by remember { mutableStateOf(run {
        val saved = prefs?.get("air_templates") ?: ""
        saved.split("|").let { List(4) { i -> it.getOrNull(i)?.let { Off(it) } } }
    }) }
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
                val h = st.height
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no reading yet a dash is shown; values are front-left/front-right/rear.
                    Text(h?.let { "${it.fl}/${it.fr}/${it.rear} мм" } ?: "—", Modifier.weight(1f),
                        color = c.fg, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    // Reading is skipped while another operation is busy.
                    GcButton("Зчитати", { if (st.busy == null) scope.launch { engine.refreshHeight() } },
                        variant = GcButtonVariant.Ghost)
                }
            }

            // стан заводського бекапу
            val hasBackup = st.session && st.backup != null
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
                // This button is present only in an open session.
                if (st.session) GcButton("Бекап", { scope.launch { engine.refreshBackup() } },
                    variant = GcButtonVariant.Ghost)
            }
            // тьмяніє, поки виконується операція
            Box(Modifier.fillMaxWidth().graphicsLayer { alpha = if (st.busy != null) 0.5f else 1f }) {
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
            // Pressing starts a hold on the axis selected at that moment, and releasing ends it.
            // The first startHold argument is false here and true for the down pad. It is only
            // enabled when ready.
            HoldPad("Вгору", GcIconKind.ArrowUp, ready) { down -> if (down) engine.startHold(false, axis) else engine.endHold() }
            Box(Modifier.fillMaxWidth().graphicsLayer { alpha = if (st.busy != null) 0.5f else 1f }) {
            GcButton("Сток / у завод", onClick = { if (st.busy == null) scope.launch { engine.toFactory() } },
                modifier = Modifier.fillMaxWidth().height(56.dp), variant = GcButtonVariant.Secondary) {
                GcIcon(GcIconKind.Shield, tint = c.fg, size = 18.dp)
            }
            }
            HoldPad("Вниз", GcIconKind.ArrowDown, ready) { down -> if (down) engine.startHold(true, axis) else engine.endHold() }
            // постійна стійка: фіксація висоти через калібрування
            if (st.session) {
                val cal = st.calibrated
                Column(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surfaceInset)
                    .border(1.dp, if (cal == true) c.lineAccent else c.line, GcRadius.lg)
                    .padding(GcSpace.md), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GcIcon(GcIconKind.Bolt, tint = if (cal == true) c.accent else c.fgMuted, size = 18.dp)
                        Spacer(Modifier.width(GcSpace.sm))
                        Column(Modifier.weight(1f)) {
                            Text("Постійна стійка", color = c.fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // calibrated is tri-state; null means it has not been determined.
                            Text(when (cal) {
                                true -> "калібрування активне — переживе запалення"
                                false -> "не збережено — після запалення авто підрівняється назад"
                                null -> "стан невідомий"
                            }, color = c.fgSubtle, fontSize = 12.sp)
                        }
                    }
                    val h = st.height
                    // Fixing needs a read height. The button sends the exact values shown in its
                    // label, captured from the current state.
                    if (h == null) Text("Спершу зчитай висоту — калібруємо по реальних мм",
                        color = c.fgSubtle, fontSize = 12.sp)
                    else GcButton("Зафіксувати ${h.fl}/${h.fr}/${h.rear} мм",
                        { if (st.busy == null) scope.launch { calibrateOffset(engine, h) } }, Modifier.fillMaxWidth(), GcButtonVariant.Secondary)
                    // Shown when calibration is active or its state is unknown (null); hidden only
                    // when it is known to be off.
                    if (cal != false) GcButton("Скасувати калібрування",
                        { if (st.busy == null) scope.launch { engine.uncalibrate() } },
                        Modifier.fillMaxWidth(), GcButtonVariant.Ghost)
                }
            }

            // порожній слот зберігає поточну висоту, заповнений — застосовує пресет
            Text("ПРЕСЕТИ", color = c.fgSubtle, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                templates.forEachIndexed { i, t ->
                    Box(Modifier.weight(1f).height(66.dp).clip(GcRadius.lg)
                        .background(if (t != null) c.accentSoft else c.surfaceInset)
                        .border(1.dp, if (t != null) c.lineAccent else c.line, GcRadius.lg)
                        .clickableNoRipple {
                            // Both branches need an open session and no running operation. A
                            // filled slot applies its preset, and an empty one saves into index i.
                            if (st.session && st.busy == null) {
                                if (t != null) scope.launch { engine.applyOffset(t) }
                                else scope.launch {
                                    // The slot is filled only if captureOffset returns a value; on
                                    // null the slot stays empty. A fresh list is assigned rather
                                    // than mutated in place so the state change is seen and the
                                    // row recomposes.
                                    engine.captureOffset()?.let { saved ->
                                        templates = templates.toMutableList().also { it[i] = saved }
                                    }
                                }
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        if (t != null) Text("${t.fl}/${t.fr}/${t.rear}", color = c.fg, fontSize = 11.sp,
                            fontWeight = FontWeight.Medium) else GcIcon(GcIconKind.Plus, tint = c.fgSubtle, size = 18.dp)
                    }
                }
            }

            // ДІАГНОСТИКА + ПОМИЛКИ — лише у відкритій сесії; стерти — по підтвердженню.
            if (st.session) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ДІАГНОСТИКА", modifier = Modifier.weight(1f), color = c.fgSubtle, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium)
                    // The label switches to refresh once diagnostics have been read at least once.
                    Text(if (st.diag == null) "Зчитати" else "Оновити", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) scope.launch { engine.refreshDiagnostics() } }, color = c.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                st.diag?.let { DiagPanel(it) }

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ПОМИЛКИ МОДУЛЯ", modifier = Modifier.weight(1f), color = c.fgSubtle, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium)
                    // Clear appears only for a non-empty fault list and opens a confirmation
                    // dialog rather than clearing directly.
                    if (!st.faults.isNullOrEmpty()) Text("Стерти", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) confirmClear = true }, color = c.danger, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium)
                    Spacer(Modifier.width(GcSpace.md))
                    // A null list means faults were never read; an empty list means they were read
                    // and none were found.
                    Text(if (st.faults == null) "Зчитати" else "Оновити", modifier = Modifier.clickableNoRipple {
                        if (st.busy == null) scope.launch { engine.refreshFaults() } }, color = c.accent,
                        fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                st.faults?.let { FaultList(it) }
            }

            st.error?.let { Text(it, color = c.danger, fontSize = 12.sp) }
            // аварійний стоп — велика червона кнопка окремо
            if (st.session) Box(Modifier.fillMaxWidth().height(56.dp).clip(GcRadius.lg)
                .background(c.danger).clickableNoRipple {
                    // There is no busy check here, unlike the other actions, so the stop is sent
                    // even while an operation runs. Haptics fire before the launch so the press is
                    // felt at once.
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
        Column(Modifier.fillMaxWidth().clip(GcRadius.lg).background(c.surface).padding(GcSpace.lg),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Text("Стерти пам'ять помилок?", color = c.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Історія зникне назавжди. Якщо несправність реальна — код з\u02bcявиться знову.", color = c.fgMuted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                // The dialog closes before clearFaults is launched, so it does not stay open while
                // the clear runs.
                GcButton("Стерти", { confirmClear = false; scope.launch { engine.clearFaults() } }, variant = GcButtonVariant.Primary)
                GcButton("Скасувати", { confirmClear = false }, variant = GcButtonVariant.Ghost)
            }
        }
    }
}
