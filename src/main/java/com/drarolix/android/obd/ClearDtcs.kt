/*
 * Suspending wrapper that forwards a clear-DTCs request to the given engine.
 */
package com.drarolix.android.obd

import com.drarolix.core.obd.ObdEngine

suspend fun clearDtcs(engine: ObdEngine) {
    engine.clearDtcs()
}
