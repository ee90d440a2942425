package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private class PressFeedbackLambda(
    private val pressed: MutableState<Boolean>,
) {
    // Runs with the pointer scope as receiver, as its restricted suspend calls require.
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            // Also reacts to presses that another handler already consumed.
            awaitFirstDown(requireUnconsumed = false)
            pressed.value = true
            // The flag clears on release or cancel, then the loop waits for the next press.
            waitForUpOrCancellation()
            pressed.value = false
        }
    }
}
