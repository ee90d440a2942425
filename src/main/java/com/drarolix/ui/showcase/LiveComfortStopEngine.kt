/*
 * Stops the engine, swallowing any exception that stop throws.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine

internal suspend fun liveComfortStopEngine(engine: CanTapEngine) {
    runCatching { engine.stop() }
}
