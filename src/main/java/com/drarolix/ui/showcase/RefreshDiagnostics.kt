/*
 * Forwards to the engine's refreshDiagnostics and suspends until it returns.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun refreshDiagnostics(engine: AirSuspensionEngine) {
    engine.refreshDiagnostics()
}
