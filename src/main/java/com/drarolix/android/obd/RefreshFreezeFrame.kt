/*
 * Suspending wrapper that asks the given engine to refresh its freeze-frame data.
 */
package com.drarolix.android.obd

import com.drarolix.core.obd.ObdEngine

suspend fun refreshFreezeFrame(engine: ObdEngine) {
    engine.refreshFreezeFrame()
}
