package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import com.drarolix.core.obd.LearnedAction
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PressGestureScope.handleLightPress(
    offset: Offset,
    action: LearnedAction?,
    advanced: Boolean,
    onBlink: (LearnedAction) -> Unit,
    onHoldStart: (LearnedAction) -> Unit,
    onHoldStop: (LearnedAction) -> Unit,
) {
    // Without a learned action, or in advanced mode, the press triggers nothing.
    if (action == null || advanced) return
    // A release within 180 ms is a blink; anything longer is a hold until release.
    val released = withTimeoutOrNull(180) { tryAwaitRelease() } ?: false
    if (released) {
        onBlink(action)
    } else {
        onHoldStart(action)
        // Stop fires whether the finger lifts or the gesture is cancelled, because the result is
        // ignored.
        tryAwaitRelease()
        onHoldStop(action)
    }
}
