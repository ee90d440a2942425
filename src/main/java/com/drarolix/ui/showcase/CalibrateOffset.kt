/*
 * Calibrates the engine from one offset by passing its fl, fr and rear values separately.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun calibrateOffset(engine: AirSuspensionEngine, offset: AirSuspensionEngine.Offset) {
    engine.calibrate(offset.fl, offset.fr, offset.rear)
}
