/*
 * Closes the engine session if the given state shows one open, and opens one otherwise.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.State

import com.drarolix.core.obd.AirSuspensionEngine

suspend fun toggleSession(engine: AirSuspensionEngine, st: State<AirSuspensionEngine.State>) {
    // The session flag is read once, when the call is made.
    if (st.value.session) engine.closeSession() else engine.openSession()
}
