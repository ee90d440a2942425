/*
 * Passes the stop candidate's CAN id and hex data to engine.tx, with the same fixed arguments as
 * the start step.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.NewCandidate

/** Sends the [stop] candidate frame. */
internal suspend fun learnWizardStop(engine: CanTapEngine, stop: NewCandidate) {
    engine.tx(stop.canId, stop.dataHex, 6, 80)
}
