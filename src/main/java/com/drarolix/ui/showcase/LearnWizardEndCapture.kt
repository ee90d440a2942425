package com.drarolix.ui.showcase

import com.drarolix.core.obd.CanTapEngine

/** Ends the capture, ignoring any failure. */
internal suspend fun learnWizardEndCapture(engine: CanTapEngine) {
    // Result discarded; runCatching also catches CancellationException, so nothing propagates.
    runCatching { engine.endCapture() }
}
