/*
 * Passes the start candidate's CAN id and hex data to engine.tx, with the same fixed arguments as
 * the stop step.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.NewCandidate

/** Sends the [start] candidate frame. */
internal suspend fun learnWizardStart(engine: CanTapEngine, start: NewCandidate) {
    engine.tx(start.canId, start.dataHex, 6, 80)
}
