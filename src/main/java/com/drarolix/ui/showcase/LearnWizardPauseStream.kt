/*
 * Waits 1.5 seconds, then pauses the engine's stream only if candidates were present; any failure
 * is ignored.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.CanTapState

import kotlinx.coroutines.delay

internal suspend fun learnWizardPauseStream(state: CanTapState, engine: CanTapEngine) {
    if (state.candidates.isNotEmpty()) {
        delay(1500)
        runCatching { engine.pauseStream() }
    }
}
