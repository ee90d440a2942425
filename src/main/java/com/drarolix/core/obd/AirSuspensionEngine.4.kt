package com.drarolix.core.obd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AirSuspensionEngine(private val obdClient: ObdClient) {

    private var holdJob: Job? = null
    private val _state = MutableStateFlow(State())
    /**
     * SupervisorJob keeps one failed pulse loop from cancelling the scope, so later holds and
     * endHold's STOP can still launch.
     */
    private val holdScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Which corners a press-and-hold drives. */
    enum class Axis(val code: String) { ALL("ALL"), FRONT("F"), REAR("R") }

    // ── Safety: press-and-hold movement ────────────────────────────────────
    /**
     * Begin a press-and-hold move in [down] (true = lower) on [axis]. Motion is a burst of short
     * relay pulses re-issued every 650 ms for as long as the hold continues. It STOPS the moment
     * [endHold] is called, which cancels the job and sends a final `AIR STOP`. There is no timed
     * autonomous movement: the loop only runs while the hold lasts.
     */
    fun startHold(down: Boolean, axis: Axis) {
        // Cancelling any earlier hold first means two pulse loops never drive the relays at once,
        // even when the refusal below returns early.
        holdJob?.cancel()
        val s = _state.value
        if (!s.session || s.backup == null) return      // refuse blind moves: no session / no backup
        holdJob = holdScope.launch {
            while (isActive) {
                pulseOnce(down, axis)
                delay(HOLD_PULSE_MS)
            }
        }
    }

    /** End the current hold: cancel the pulse loop, then send `AIR STOP` and re-read the height. */
    fun endHold() {
        holdJob?.cancel()
        holdJob = null
        holdScope.launch {
            // A failed STOP is swallowed so the height re-read still runs.
            runCatching { send("AIR STOP") }
            if (_state.value.busy == null) {            // don't interleave over another operation
                runCatching { readHeightInternal()?.let { h -> _state.update { it.copy(offset = h) } } }
            }
        }
    }

    private suspend fun pulseOnce(down: Boolean, axis: Axis) {
        // Checked on every pulse: if the session ends mid-hold, the loop keeps ticking but sends
        // nothing.
        if (!_state.value.session) return
        // 600 ms pulses on a 650 ms cadence leave about 50 ms between pulses. The level is
        // clamped, so 38 going up gives 40, not 44.
        send("AIR ${if (down) "DOWN" else "UP"} ${axis.code} $PULSE_MS")
        // Optimistic display only — the measured height is read when the hold is released.
        _state.update { it.copy(level = (it.level + if (down) -6 else 6).coerceIn(-100, 40)) }
    }

    /** Stop: cancels any hold and sends `AIR STOP`. */
    suspend fun stop() {
        holdJob?.cancel()
        holdJob = null
        send("AIR STOP")
    }

    companion object {
        private const val LEVEL_MIN = -100; private const val LEVEL_MAX = 40
        private const val PULSE_MS = 600   // per-pulse duration
        private const val HOLD_PULSE_MS = 650L  // re-issue cadence while a button is held
    }
}
