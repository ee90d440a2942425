package com.drarolix.core.obd

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AirSuspensionEngine {

    private val _state: MutableStateFlow<State>

    /**
     * Прочитать Offset. Если бэкапа ещё нет — сохранить текущее значение
     * как базовое.
     */
    suspend fun refreshBackup() {
        // Another operation is running; this call returns without touching state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зчитую бекап", error = null) }
        try {
            val off = readOffsetInternal()
            if (off == null) {
                _state.update { it.copy(error = "Offset не прочитано") }
                return
            }
            _state.update {
                // Only the first successful read becomes the backup; later reads leave it
                // unchanged.
                if (it.backup == null) it.copy(backup = off, status = "Бекап $off мм")
                else it.copy(status = "Бекап уже збережено: ${it.backup} мм")
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so busy never stays
            // set and blocks later calls.
            _state.update { it.copy(busy = null) }
        }
    }

    private suspend fun readOffsetInternal(): Offset? {
        val line = request("AIR OFFSET", OFFSET_RE, 3500) ?: return null
        return parseTriple(line)
    }

    suspend fun refreshHeight() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зчитую висоту", error = null) }
        try {
            val h = readHeightInternal()
            if (h == null) {
                _state.update { it.copy(error = "Висоту не прочитано") }
                return
            }
            _state.update { it.copy(height = h) }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

    private suspend fun readHeightInternal(): Offset? {
        val line = request("AIR HEIGHT", HEIGHT_RE, 3500) ?: return null
        return parseTriple(line)
    }

    private fun parseTriple(line: String): Offset? {
        // Example: "VAL=-12 VAR=3 HA=7" gives value -12, variant 3, model 7; no match gives null.
        // Matching is case-sensitive, unlike the header patterns.
        val m = TRIPLE_RE.find(line) ?: return null
        return Offset(
            value = m.groupValues[1].toInt(),
            variant = m.groupValues[2].toInt(),
            model = m.groupValues[3].toInt(),
        )
    }

    companion object {
        private val OFFSET_RE = Regex("OFFSET \\(mm\\)", RegexOption.IGNORE_CASE)
        private val HEIGHT_RE = Regex("HEIGHT \\(mm\\)", RegexOption.IGNORE_CASE)
        private val TRIPLE_RE = Regex(
            """VAL=(-?\d+)\s+VAR=(-?\d+)\s+HA=(-?\d+)""",
        )
    }
}
