/*
 * Suspends until the press ends; returns true on release and false on cancel.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.PressGestureScope

private suspend fun PressGestureScope.lightGestureQuick(): Boolean = tryAwaitRelease()
