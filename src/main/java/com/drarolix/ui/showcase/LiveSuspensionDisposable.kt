/*
 * Cleans up a live suspension session when its disposable effect leaves composition: the scanner
 * is stopped at once, then any engine held in the shared state has its link stopped in a
 * coroutine.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.drarolix.core.obd.AirSuspensionEngine
import com.drarolix.core.obd.CanTapScanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

class LiveSuspensionDisposable(
    private val scanner: CanTapScanner,
    private val engineState: MutableState<AirSuspensionEngine?>,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
        // The engine is read at dispose time, so whichever engine is current then gets stopped;
        // null means there is nothing to stop.
        val e = engineState.value
        if (e != null) {
            // Stop the link even while the surrounding scope is being cancelled.
            scope.launch(NonCancellable) {
                // runCatching keeps a failing stopLink from throwing out of the detached
                // coroutine.
                runCatching { e.stopLink() }
            }
        }
    }
}
