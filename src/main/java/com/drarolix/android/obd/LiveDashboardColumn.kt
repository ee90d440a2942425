/*
 * Renders the trip-recording panel of a live OBD dashboard as a composable function object. It
 * re-reads recording status, elapsed seconds and row count from liveState on each recomposition.
 * Start clears the previous save notice and tells the engine to record. Stop halts the engine,
 * exports the session as CSV and writes it to Downloads through svc. The caller shares savedCsv,
 * which holds the name shown in the bottom notice, and showGraph, which this panel sets to request
 * the trip chart.
 */
package com.drarolix.android.obd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.ObdEngine
import com.drarolix.core.obd.ObdLiveState
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.platform.PlatformServices
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Логгинг сеанса (старт/стоп → CSV).
internal class LiveDashboardColumn(
    private val colors: GcColors,
    private val engine: ObdEngine,
    private val svc: PlatformServices?,
    private val liveState: State<ObdLiveState>,
    private val savedCsv: MutableState<String?>,
    private val showGraph: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Запис поїздки", style = GcTheme.type.heading, color = colors.fg)
                // The pulsing REC badge appears only while the engine reports an active recording.
                if (liveState.value.recording) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    PulseDot(live = true); Text("REC", style = GcTheme.type.caption, color = colors.danger)
                }
            }
            if (liveState.value.recording) {
                Text("Записується · ${liveState.value.sessionSeconds} с · ${liveState.value.sessionRows} точок", style = GcTheme.type.caption, color = colors.fgSubtle)
                // Keyed on engine and svc so the handler is rebuilt if either changes. Recording
                // is stopped before export so the CSV reflects a finished session.
                val doStop = remember(engine, svc) { {
                    engine.stopRecording()
                    val csv = engine.exportSessionCsv()
                    // With no CSV or no platform services nothing is written and savedCsv keeps
                    // its current value.
                    if (csv != null && svc != null) {
                        // A millisecond timestamp in the name keeps separate saves from colliding.
                        val name = "gc-obd-${System.currentTimeMillis()}.csv"
                        val ok = svc.saveToDownloads(name, "text/csv", csv.encodeToByteArray())
                        // A failed save sets null, so no success notice is shown.
                        savedCsv.value = if (ok) name else null
                    } }
                }
                GcButton("Стоп і зберегти CSV", doStop, variant = GcButtonVariant.Primary)
            } else {
                Text("Логуй усі показники ~раз/сек, потім експорт у CSV для аналізу.", style = GcTheme.type.caption, color = colors.fgSubtle)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.Top) {
                    // Clearing savedCsv first hides the old notice as soon as a new session
                    // begins.
                    val doStart = remember(engine) { {
                      savedCsv.value = null // скинути повідомлення про минуле збереження
                      engine.startRecording()
                    } }; GcButton("Почати запис", doStart, variant = GcButtonVariant.Primary, modifier = Modifier.weight(1f))
                    val doReset = remember(engine) { { engine.resetPeaks() } }; GcButton("Скинути піки", doReset, variant = GcButtonVariant.Ghost)
                }
            }
            // The graph button needs a stopped session with at least two rows, so a single sample
            // (sessionRows = 1) keeps it hidden.
            if (!liveState.value.recording && liveState.value.sessionRows >= 2) {
                val doShowGraph = remember { { showGraph.value = true } }
                GcButton("Переглянути графік поїздки", doShowGraph, variant = GcButtonVariant.Secondary, modifier = Modifier.fillMaxWidth()) }
            // The notice stays visible until the next start or a failed save resets savedCsv.
            savedCsv.value?.let { name -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                GcIcon(GcIconKind.CheckCircle, size = 15.dp, tint = colors.success); Text("Збережено: $name (тека «Завантаження»)", style = GcTheme.type.caption, color = colors.success) } }
        }
    }
}
