/*
 * Brackets a press with hold callbacks, starting a HOLD-mode learned action on press and stopping
 * it when the press ends.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.PressGestureScope

import com.drarolix.core.obd.LearnedAction
import com.drarolix.core.obd.ReplayMode

internal suspend fun PressGestureScope.controlGestureHold(
    action: LearnedAction?,
    advanced: Boolean,
    onHoldStart: (LearnedAction) -> Unit,
    onHoldStop: (LearnedAction) -> Unit,
) {
    if (action != null && !advanced && action.replay.mode == ReplayMode.HOLD) {
        onHoldStart(action)
        // Returns false on gesture cancel rather than throwing, so onHoldStop still runs.
        tryAwaitRelease()
        onHoldStop(action)
    }
}
