/*
 * Clears the focus manager's focus on each tap; detectTapGestures keeps suspending, handling taps,
 * until cancelled.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectClearFocus(
    focusManager: FocusManager,
) {
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
