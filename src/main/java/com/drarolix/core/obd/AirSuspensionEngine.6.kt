package com.drarolix.core.obd

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.abs

class AirSuspensionEngine {

    private val _state: MutableStateFlow<State>

    /** Applies a height preset after checking that a backup exists and the offsets are sane. */
    suspend fun applyOffset(o: Offset) {
        // Ignore the request while another operation is running
        if (_state.value.busy != null) return
        // busy is set just before the try, so the finally always clears it. Any earlier error is
        // dropped here too.
        _state.update { it.copy(busy = "Пресет", error = null) }
        try {
            if (_state.value.backup == null) {
                _state.update {
                    it.copy(error = "Спершу зніми бекап — без нього пресет не застосувати")
                }
            } else if (listOf(o.fl, o.fr, o.rear).any { it !in -25..25 }) {
                _state.update { it.copy(error = "Пресет поза межами ±25 мм") }
            } else if (abs(o.fl - o.fr) <= 15) {
                if (!writeOffsetInternal(o)) {
                    _state.update { it.copy(error = "Запис пресету відхилено") }
                }
            } else {
                // Reached when front-left and front-right differ by more than 15 mm, e.g. fl = 10
                // and fr = -6 give 16. The ±25 range check runs first.
                _state.update { it.copy(error = "Перекіс переду > 15 мм") }
            }
        } finally {
            // Runs even when a step throws or the coroutine is cancelled, so busy is never left
            // set.
            _state.update { it.copy(busy = null) }
        }
    }

    /** Reads status, valve and height frames and publishes the decoded diagnostics. */
    suspend fun refreshDiagnostics() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Читаю діагностику", error = null) }
        try {
            // The three requests run one after another, not in parallel.
            val status = request("AIR STATUS", DIAG_STATUS_RE, 3500L)?.let { AirDiag.payload(it, 3) }
            val valves = request("AIR VALVES", DIAG_VALVES_RE, 3500L)?.let { AirDiag.payload(it, 5) }
            val heightRaw = request("AIR HEIGHT", HEIGHT_ANY_RE, 3500L)
            val heightBytes = heightRaw?.let { AirDiag.payload(it, 2) }
            // Only a total failure is reported; if any one frame arrives, decode still runs with
            // the missing parts passed as null.
            if (status == null && valves == null && heightBytes == null) {
                _state.update { it.copy(error = "Діагностику не прочитано") }
            } else {
                val snap = AirDiag.decode(status, valves, heightBytes)
                _state.update { st ->
                    // Keep the previous height when the height frame is missing or unparsable
                    val offset = heightRaw?.let { parseTriple(it) } ?: st.height
                    st.copy(height = offset, diagnostics = snap)
                }
            }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

    companion object {
        private val DIAG_STATUS_RE = Regex("AIR STATUS", RegexOption.IGNORE_CASE)
        private val DIAG_VALVES_RE = Regex("AIR VALVES", RegexOption.IGNORE_CASE)
        private val HEIGHT_ANY_RE = Regex("AIR HEIGHT", RegexOption.IGNORE_CASE)
    }
}
