/*
 * Uploads a live-anomaly OBD event built from the current odometer and DTC state, then marks the
 * snapshot as saved and has the engine consume it.
 */
package com.drarolix.android.obd

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.drarolix.core.net.GcApi
import com.drarolix.core.obd.ObdEngine
import com.drarolix.core.obd.ObdLiveState

suspend fun saveAnomaly(
    engine: ObdEngine,
    api: GcApi,
    vid: String,
    odometer: MutableState<Long>,
    liveState: State<ObdLiveState>,
    savedSnapshot: MutableState<Boolean>,
) {
    // An upload failure returns here, so the snapshot stays pending and can be saved again.
    runCatching {
        // Odometer and DTC codes are read from the shared state holders at call time.
        api.createObdEvent(
            vehicleId = vid,
            eventType = "live_anomaly",
            source = "bt_classic",
            odometerKm = odometer.value,
            dtcCodes = liveState.value.dtcs,
        )
    }.onFailure { return }
    // Reached only after a successful upload; the saved flag is set before the engine consumes the
    // snapshot.
    savedSnapshot.value = true
    engine.consumeSnapshot()
}
