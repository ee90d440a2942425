/*
 * Suspending wrapper that asks the given engine to refresh its stored DTCs.
 */
package com.drarolix.android.obd

import com.drarolix.core.obd.ObdEngine

suspend fun refreshDtcs(engine: ObdEngine) {
    engine.refreshDtcs()
}
