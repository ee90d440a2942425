package com.drarolix.core.obd

import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AirSuspensionEngine {

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private companion object {
        val CAL_RE = Regex("AIR CAL", RegexOption.IGNORE_CASE)
        val CAL_OK_RE = Regex("CAL OK", RegexOption.IGNORE_CASE)
        val UNCAL_RE = Regex("UNCAL", RegexOption.IGNORE_CASE)
        val UNCAL_OK_RE = Regex("UNCAL OK", RegexOption.IGNORE_CASE)
    }

    // Writes a permanent calibration into the firmware. Refused without a
    // backup, with any level outside ±40 mm, or with a front skew over 15 mm.
    // The rear value is sent for both rear corners.
    suspend fun calibrate(fl: Int, fr: Int, rear: Int) {
        // Only one operation runs at a time; a second call while busy returns without touching the
        // alert.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зберігаю назавжди", alert = null) }
        try {
            if (_state.value.backup == null) {
                _state.update { it.copy(alert = "Спершу зніми бекап — без нього калібрування не робимо") }
                return
            }
            if (listOf(fl, fr, rear).any { it < -40 || it > 40 }) {
                _state.update { it.copy(alert = "Рівень поза межами ±40 мм") }
                return
            }
            // For example, fl = 10 and fr = -6 differ by 16 and are refused.
            if (abs(fl - fr) > 15) {
                _state.update { it.copy(alert = "Перекіс переду > 15 мм") }
                return
            }
            val line = request("AIR CAL $fl $fr $rear $rear", CAL_RE, 4000)
            // A null or non-OK reply counts as rejection, and the reply text is appended to the
            // alert when present.
            if (line == null || !CAL_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(alert = "Калібрування відхилено" + (line?.let { l -> ": $l" } ?: "")) }
                return
            }
            _state.update {
                it.copy(msg = "Збережено назавжди — стійка переживе запалення", savedOk = true)
            }
            // Height is re-read only after success; a failed read keeps the previous height.
            readHeightInternal()?.let { h -> _state.update { it.copy(height = h) } }
        } finally { _state.update { it.copy(busy = null) } }
    }

    suspend fun uncalibrate() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Скасовую калібрування", alert = null) }
        try {
            val line = request("AIR UNCAL", UNCAL_RE, 4000)
            if (line == null || !UNCAL_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(alert = "Скасування калібрування відхилено") }
                return
            }
            _state.update { it.copy(msg = "Калібрування скасовано", savedOk = false) }
            readHeightInternal()?.let { h -> _state.update { it.copy(height = h) } }
        } finally { _state.update { it.copy(busy = null) } }
    }

}
