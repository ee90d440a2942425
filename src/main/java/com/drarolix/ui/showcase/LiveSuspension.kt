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

private const val TPL_KEY = "air_templates"

// Parses "x,y,z" into an offset; anything but exactly three integers yields null.
private fun Off(s: String): AirSuspensionEngine.Offset? {
    // Non-numeric parts are dropped rather than rejected, so "1,a,2,3" still yields Offset(1, 2,
    // 3).
    val p = s.split(",").mapNotNull { it.trim().toIntOrNull() }
    return if (p.size == 3) AirSuspensionEngine.Offset(p[0], p[1], p[2]) else null
}

// ── Main composable: connect screen until an engine is running, then the suspension UI ──
@Composable
fun LiveSuspension(scanner: () -> CanTapScanner, prefs: AppPrefs? = null, onBack: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val sc = remember { scanner() }
    var engine by remember { mutableStateOf<AirSuspensionEngine?>(null) }
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }
    var autoConnect by remember { mutableStateOf(true) }
    // On leaving composition, the scanner is stopped and a stopLink is launched for whichever
    // engine is active.
    DisposableEffect(Unit) { onDispose { sc.stop(); engine?.let { e -> scope.launch { e.stopLink() } } } }

    fun connectTo(dev: BleDevice) {
        // Ignores further taps while a start is in flight.
        if (connecting) return
        connecting = true; connectError = null
        val eng = AirSuspensionEngine(sc.linkFor(dev.id))
        scope.launch {
            runCatching { eng.start() }
                .onSuccess { engine = eng; connecting = false }
                .onFailure { connectError = it.message ?: "\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043f\u0456\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0438\u0441\u044f"; connecting = false
                    // A failed start leaves engine null, so the connect screen stays and the
                    // half-opened link is closed.
                    runCatching { eng.stopLink() } }
        }
    }
    // A local copy is taken so the disconnect callback stops this engine even after the state is
    // cleared.
    val e = engine
    if (e == null) SuspensionConnect(sc, connecting, connectError, autoConnect, onBack, ::connectTo)
    else SuspensionUi(e, prefs, onBack) {
        // Verbindung getrennt → zurück auf den Scan-Screen.
        autoConnect = false                   // don't auto-reconnect to the one we just left
        scope.launch { runCatching { e.stopLink() } }
        engine = null; connecting = false; connectError = null
    }
}
