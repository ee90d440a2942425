/*
 * Suspends while the given engine's link is stopped, catching and discarding any exception from
 * stopLink.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.obd.AirSuspensionEngine

import kotlinx.coroutines.CoroutineScope

private class LiveSuspensionStopAction(
    private val engine: AirSuspensionEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { engine.stopLink() }
    }
}
