/*
 * Forwards to the engine's refreshBackup and suspends until it returns.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun refreshBackup(engine: AirSuspensionEngine) {
    engine.refreshBackup()
}
