package com.drarolix.core.obd

import kotlinx.coroutines.flow.MutableStateFlow

class ObdEngine(
    private val transport: ObdTransport,
) {
    private companion object

    private var recordStartMs = 0L
    private var recording = false
    private val _state = MutableStateFlow(ObdLiveState())
    private val extremes = HashMap<PidKind, Pair<Float, Float>>()
    private val sessionBuffer = mutableListOf<Pair<Long, Map<String, Double>>>()

    /** Clear all stored/pending DTCs (Mode 04, or 14FF00 in Mercedes mode). */
    suspend fun clearDtcs(): Boolean = runCatching {
        if (_state.value.mode == "mercedes") {
            transport.command("14FF00")
            refreshMercedesDtcs()
        } else {
            transport.command("04")
            refreshDtcs()
        }
        // Any exception, including one from the refresh, makes this return false.
        true
    }.getOrDefault(false)

    suspend fun refreshDtcs() {
        if (_state.value.mode == "mercedes") {
            refreshMercedesDtcs()
            return
        }
        // Stored and pending codes are queried separately, so one failing query yields an empty
        // list for that kind without discarding the other.
        val stored = runCatching { decodeDtcs(transport.command("03"), "43") }.getOrElse { emptyList() }
        val pending = runCatching { decodeDtcs(transport.command("07"), "47") }.getOrElse { emptyList() }
        _state.value = _state.value.copy(dtcStored = stored, dtcPending = pending)
    }

    suspend fun refreshVin() {
        val vin = runCatching { decodeVin(transport.command("0902", timeoutMs = 6000)) }.getOrNull()
        // A failed or undecodable read keeps the previously known VIN.
        if (vin != null) _state.value = _state.value.copy(vin = vin)
    }

    /** Capture a freeze-frame (Mode 02, frame 0) of key PIDs. */
    suspend fun refreshFreezeFrame() {
        val ff = HashMap<PidKind, Double>()
        for (k in listOf(PidKind.RPM, PidKind.SPEED, PidKind.COOLANT, PidKind.ENGINE_LOAD, PidKind.THROTTLE)) {
            val pid = OBD_PIDS.first { it.kind == k }
            // A PID whose request throws is skipped, so the frame can hold fewer than five values.
            val b = runCatching { transport.command("02" + pid.pid + "00") }.getOrNull() ?: continue
            mode02Data(b, pid.pid)?.let { ints -> pid.decode(ints)?.let { ff[k] = it } }
        }
        // The previous freeze frame is kept when no PID decodes.
        if (ff.isNotEmpty()) _state.value = _state.value.copy(freezeFrame = ff)
    }

    /** Dismiss the current snapshot. */
    fun consumeSnapshot() { _state.value = _state.value.copy(snapshot = null) }

    /** Reset live peak/min extremes. */
    fun resetPeaks() { extremes.clear(); _state.value = _state.value.copy(extremes = emptyMap()) }

    // ---------------- Record ----------------

    fun startRecording() {
        sessionBuffer.clear()
        recording = true
        recordStartMs = nowMs()
        extremes.clear()
        _state.value = _state.value.copy(extremes = emptyMap(), sessionSamples = 0, recordSeconds = 0, isRecording = true)
    }

    fun stopRecording() {
        // The session buffer is kept after stopping; only startRecording clears it.
        recording = false
        _state.value = _state.value.copy(isRecording = false)
    }

}
