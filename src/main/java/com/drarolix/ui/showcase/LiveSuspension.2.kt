package com.drarolix.ui.showcase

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.core.obd.BleDevice
import com.drarolix.core.obd.CanTapScanner
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

private fun disconnectAndReset(
    scope: CoroutineScope,
    autoConnect: MutableState<Boolean>,
    e: AirSuspensionEngine,
    engine: MutableState<AirSuspensionEngine?>,
    connecting: MutableState<Boolean>,
    connectError: MutableState<String?>,
) {
    // Cleared first so the auto-connect effect cannot connect again straight after a manual
    // disconnect.
    autoConnect.value = false
    // NonCancellable lets the disconnect finish even if the scope is cancelled as the screen
    // leaves. runCatching drops any failure, so the reset below still happens.
    scope.launch(NonCancellable) {
        runCatching { e.stopLink() }
    }
    // The engine is cleared at once, without waiting for the disconnect launched above.
    engine.value = null
    connecting.value = false
    connectError.value = null
}

@Composable
private fun SuspensionConnect(
    sc: CanTapScanner,
    connecting: Boolean,
    connectError: String?,
    autoConnect: Boolean,
    onBack: () -> Unit,
    onConnect: (BleDevice) -> Unit,
) {
    val c = GcTheme.colors
    val scanning by sc.scanning.collectAsState()
    val devices by sc.devices.collectAsState()
    val scanErr by sc.error.collectAsState()

    // Сканируем при входе; найденный Diag подключаем сами, один раз на каждый id.
    LaunchedEffect(Unit) { sc.start() }
    // Takes the first device whose name contains "Diag" in any case; other matches are ignored.
    val diag = devices.firstOrNull { it.name.contains("Diag", ignoreCase = true) }
    // Kept across recompositions but reset when this leaves composition, so coming back allows the
    // same id again.
    var lastTried by remember { mutableStateOf<String?>(null) }
    // Keyed on the id and the flag, not on connecting, so a connect that ends does not re-run
    // this. lastTried blocks a second attempt at the same id; a different Diag id gets one attempt
    // of its own.
    LaunchedEffect(diag?.id, autoConnect) {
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
                    connectError?.let {
                        Text(it, style = MaterialTheme.typography.labelSmall, color = c.crit)
                    }
                    SectionLabel("ЗНАЙДЕНІ ПРИСТРОЇ")
                    // A scan error replaces the device list even if devices were already found.
                    if (scanErr != null) {
                        Text(scanErr!!, style = MaterialTheme.typography.labelSmall, color = c.crit)
                    } else if (devices.isEmpty()) {
                        Row(
                            Modifier.fillMaxWidth().padding(GcSpace.md),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                        ) {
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
                                // A manual connect skips lastTried, so the same device can be
                                // tried again by hand. All buttons are disabled while connecting.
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
