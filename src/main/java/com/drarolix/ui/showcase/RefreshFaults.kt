/*
 * Forwards to the engine's refreshFaults and suspends until it returns.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun refreshFaults(engine: AirSuspensionEngine) {
    engine.refreshFaults()
}
