/*
 * Forwards to the engine's stop call and suspends until it returns.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun stop(engine: AirSuspensionEngine) {
    engine.stop()
}
