package com.drarolix.core.obd

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class ObdEngine(
    private val transport: ObdTransport,
) {

    private companion object

    private val _state = MutableStateFlow(ObdLiveState())

    /** Priority PIDs read every cycle (most decision-relevant first). */
    private val corePriority = listOf(
        PidKind.RPM, PidKind.SPEED, PidKind.THROTTLE, PidKind.LOAD,
        PidKind.TEMP, PidKind.FUEL, PidKind.MAF,
    )

    /**
     * Warm up the adapter: retry `0100` up to five times until it yields valid
     * response data, pausing between attempts.
     */
    private suspend fun warmup() {
        for (i in 0 until 5) {
            // A thrown error counts as a failed attempt; after five failures warmup returns
            // without signalling.
            val raw = runCatching { transport.command("0100", 5_000) }.getOrNull() ?: ""
            if (mode01Data(raw, "00") != null) return
            delay(300)
        }
    }

    /** Refresh battery voltage (AT RV). */
    private suspend fun refreshVoltage() {
        val v = runCatching { decodeVoltage(transport.command("ATRV")) }.getOrNull()
        // On failure the last known voltage stays.
        if (v != null) _state.value = _state.value.copy(voltage = v)
    }

    /** Pull Mode 01 PID 01 readiness. */
    private suspend fun refreshReadiness() {
        val r = runCatching { decodeReadiness(transport.command("0101")) }.getOrNull()
        if (r != null) _state.value = _state.value.copy(readiness = r)
    }

    /**
     * Live fuel consumption from MAF while the engine runs: per 100 km when moving,
     * per hour otherwise. Cleared when MAF is missing or the engine is idle/off.
     */
    private fun recomputeConsumption() {
        val rpm = get(_state.value.readings, PidKind.RPM)?.value ?: 0.0
        val maf = get(_state.value.readings, PidKind.MAF)?.value
        // A missing RPM counts as 0, so the engine is treated as off.
        if (maf == null || maf <= 0.0 || rpm < 400.0) {
            if (_state.value.consumption != null)
                _state.value = _state.value.copy(consumption = null)
            return
        }
        val speed = get(_state.value.readings, PidKind.SPEED)?.value ?: 0.0
        // Example: MAF 10 → 10 / 14.7 = 0.68 g/s fuel, / 745 × 3600 ≈ 3.29 L/h.
        val lph = (maf / 14.7) / 745.0 * 3600.0   // L/h at lambda 1
        // Per-distance figures are used only above 5, so a near-zero speed never inflates the
        // result; 3.29 L/h at 50 gives 6.6 per 100.
        val text = if (speed > 5) "${format1(lph / speed * 100)} л/100км"
                   else "${format1(lph)} л/год"
        if (_state.value.consumption != text)
            _state.value = _state.value.copy(consumption = text)
    }

    /** Query each support-bitmap page; page i covers PIDs from offset i * 32. */
    private suspend fun discoverSupported(): Set<String> {
        val out = mutableSetOf<String>()
        SUPPORT_QUERIES.forEachIndexed { i, cmd ->
            val raw = runCatching { transport.command(cmd) }.getOrNull() ?: return@forEachIndexed
            // Drops the two-character mode prefix to get the PID the reply echoes.
            val pid = cmd.substring(2)
            val data = mode01Data(raw, pid) ?: return@forEachIndexed
            // Example: page 1 starts at offset 32.
            out += decodeSupportBitmap(data, i * 32)
        }
        return out
    }

    /**
     * Active PIDs ordered by core priority. Without discovered support, falls back
     * to the core priority set; otherwise uses the supported PIDs.
     */
    private fun orderActive(supported: Set<String>): List<ObdPid> {
        if (supported.isEmpty()) {
            return OBD_PIDS.filter { it.kind in corePriority }.sortedBy {
                // Kinds outside the core list get 99 and sort after it, keeping their OBD_PIDS
                // order.
                corePriority.indexOf(it.kind).let { i -> if (i < 0) 99 else i }
            }
        }
        return OBD_PIDS.filter { it.pid in supported }
            .sortedBy { corePriority.indexOf(it.kind).let { i -> if (i < 0) 99 else i } }
    }
}
