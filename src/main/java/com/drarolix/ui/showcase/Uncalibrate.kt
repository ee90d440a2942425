/*
 * Forwards to the engine's uncalibrate call and suspends until it returns.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun uncalibrate(engine: AirSuspensionEngine) {
    engine.uncalibrate()
}
