package com.drarolix.core.obd

import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext

class ObdEngine {

    private val _state = MutableStateFlow(ObdLiveState())

    // Min/max seen per PID kind
    private val extremes = HashMap<PidKind, Pair<Float, Float>>()

    // Counts completed polling cycles
    private var sampleClock = 0L

    // Session log: timestamp plus a snapshot of all reading values
    private val sessionBuffer = mutableListOf<Pair<Long, Map<String, Double>>>()
    private var recording = false
    private var recordStartMs = 0L

    /* ---------------- streaming ---------------- */

    // PIDs that move fast enough to be worth re‑sampling every cycle.
    private val hotPids = listOf(
        PidKind.RPM, PidKind.SPEED, PidKind.THROTTLE, PidKind.ENGINE_LOAD,
        PidKind.MIL_DISTANCE, PidKind.RUNTIME_SINCE_START, PidKind.CMD_EGR
    )

    /** Pid polling loop.
     *  Two priority groups: the hot PIDs are sampled every cycle, while the
     *  remaining ones take turns in a single rotating slot per cycle.
     */
    private suspend fun streamLoop(active: List<ObdPid>, readIdentityInLoop: Boolean) {
        var rotate = 0
        var cycleStart = nowMs()
        var cyclesInWindow = 0
        var deadCycles = 0
        val hot = active.filter { hotPids.contains(it.kind) }
        val rotating = active.filter { !hotPids.contains(it.kind) }

        while (coroutineContext.isActive) {
            val toPoll = buildList {
                addAll(hot)
                // Each non-hot PID gets this one slot in turn, so with 4 rotating PIDs each is
                // read every 4th cycle while hot PIDs are read every cycle.
                if (rotating.isNotEmpty()) add(rotating[rotate % rotating.size])
            }
            rotate++

            var ok = 0
            for (p in toPoll) {
                if (pollOne(p)) ok++
            }
            sampleClock++

            if (readIdentityInLoop) {
                // VIN once early on, readiness shortly after and then periodically
                if (sampleClock == 3L && _state.value.vin == null) refreshVin()
                if (sampleClock == 5L || sampleClock % 300L == 0L) refreshReadiness()
            }

            cyclesInWindow++
            // Too many cycles in a row without a single answer means the link is gone
            if (ok == 0) {
                // Six cycles in a row with no successful poll throw and end the loop; any success
                // resets the count. An empty poll list also ends here.
                if (++deadCycles >= 6) error("Звʼязок зі сканером втрачено")
            } else {
                deadCycles = 0
            }

            val elapsed = nowMs() - cycleStart
            if (elapsed >= 1000L) {
                // Rate over a window of at least one second, so never divided by zero: 12 cycles
                // over 1500 ms give 8.0 Hz.
                val hz = cyclesInWindow * 1000.0 / elapsed
                cycleStart = nowMs()
                cyclesInWindow = 0
                refreshVoltage()

                // One snapshot per window, capped at 7200; once full, later snapshots are dropped
                // while sessionSeconds keeps counting.
                if (recording && sessionBuffer.size < 7200) {
                    sessionBuffer.add(nowMs() to _state.value.readings.mapValues { it.value.value })
                }
                _state.value = _state.value.copy(
                    hz = hz,
                    extremes = extremes.toMap(),
                    sessionSeconds = if (recording) ((nowMs() - recordStartMs) / 1000).toInt()
                    else _state.value.sessionSeconds,
                    sessionSamples = sessionBuffer.size
                )
            }
            // Gives other coroutines a turn and checks for cancellation, even when no poll in this
            // cycle suspended.
            yield()
        }
    }
}
