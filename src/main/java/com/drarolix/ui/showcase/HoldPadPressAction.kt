/*
 * Handles a press on a hold pad: it fires long-press haptics, sets the shared held state and calls
 * onHold with true, waits for the press to end, then reverses both.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class HoldPadPressAction(
    private val hz: HapticFeedback,
    private val onHold: (Boolean) -> Unit,
    private val held: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    // Reports the hold for as long as the press lasts.
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        hz.performHapticFeedback(HapticFeedbackType.LongPress)
        held.value = true
        onHold(true)
        // Its Boolean result is ignored, so a release and a cancelled gesture both clear the hold.
        scope.tryAwaitRelease()
        held.value = false
        onHold(false)
    }
}
