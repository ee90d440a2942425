/*
 * Teardown for a disposable effect: stops the scanner right away, then stops the engine, if there
 * is one, in a coroutine.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.drarolix.core.obd.CanTapEngine
import com.drarolix.core.obd.CanTapScanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveComfortDisposeEffect(
    private val scanner: CanTapScanner,
    private val engineState: MutableState<CanTapEngine?>,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.stop()
        // dispose cannot suspend, so the suspending engine stop is launched in the given scope.
        liveComfortEngine(engineState)?.let { eng ->
            scope.launch { liveComfortStopEngine(eng) }
        }
    }
}
