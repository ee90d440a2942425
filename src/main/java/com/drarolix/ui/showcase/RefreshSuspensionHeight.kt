/*
 * Exposes a suspending top-level function that simply asks the given engine to refresh its height.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun refreshSuspensionHeight(engine: AirSuspensionEngine) {
    engine.refreshHeight()
}
