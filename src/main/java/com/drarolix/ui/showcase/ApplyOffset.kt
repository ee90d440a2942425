/*
 * Suspends while the engine applies the given offset, passing it on unchanged.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun applyOffset(engine: AirSuspensionEngine, offset: AirSuspensionEngine.Offset) {
    engine.applyOffset(offset)
}
