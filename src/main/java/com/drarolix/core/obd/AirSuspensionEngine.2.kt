package com.drarolix.core.obd

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AirSuspensionEngine {

    companion object {
        private val ARM_RE = Regex("(OK|ERR)\\s+ARM", RegexOption.IGNORE_CASE)
        private val SESSION_RE = Regex("SESSION", RegexOption.IGNORE_CASE)
        private val SESSION_OK_RE = Regex("50\\s*92|OK\\s*5092", RegexOption.IGNORE_CASE)
        private val SESSION_RETRY_RE = Regex("nrc\\s*21|timeout|no answer", RegexOption.IGNORE_CASE)
    }

    private val _state = MutableStateFlow(State())

    /**
     * Arms the bus and opens an AIR SESSION, trying up to 5 times. Once the session
     * is confirmed (50 92), reads the offset backup, height and calibration state
     * and starts the keep-alive. The busy label is cleared on every exit.
     */
    suspend fun openSession() {
        // A call made while another operation is busy returns without touching state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Відкриваю сесію", error = null) }
        try {
            val arm = request("ARM", ARM_RE, 2500)
            // Null means no ARM reply within 2500 ms; this path returns without sending a disarm.
            if (arm == null || arm.contains("ERR", true)) {
                _state.update { it.copy(error = "Не вдалось активувати шину (ARM) — перевір з'єднання") }
                return
            }
            var opened = false
            for (attempt in 0 until 5) {
                val line = request("AIR SESSION", SESSION_RE, 3500)
                // A silent attempt still counts toward the five.
                if (line == null) {
                    delay(300)
                    continue
                }
                when {
                    // This is tested before the retry pattern, so a reply matching both counts as
                    // opened.
                    SESSION_OK_RE.containsMatchIn(line) -> { opened = true; break }
                    SESSION_RETRY_RE.containsMatchIn(line) -> {
                        delay(350)
                    }
                    else -> {
                        // Any unrecognised reply is final: disarm and stop retrying.
                        _state.update { it.copy(error = "Сесія відхилена: $line") }
                        disarmQuietly()
                        return
                    }
                }
            }
            if (!opened) {
                _state.update { it.copy(error = "Модуль зайнятий — спробуй ще") }
                disarmQuietly()
                return
            }
            // A null offset or calibration keeps the previous value, and the message flags the
            // missing backup.
            val off = readOffsetInternal()
            val h = readHeightInternal()
            val cal = readCalStateInternal()
            _state.update { s ->
                s.copy(
                    sessionOpen = true,
                    backup = off ?: s.backup,
                    front = h,
                    heightMm = 0,
                    calibrated = cal ?: s.calibrated,
                    lastMessage = if (off != null) "Сесія · бекап ${off} мм" else "Сесія відкрита · БЕКАП НЕ ЗЧИТАНО",
                )
            }
            startKeepAlive()
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

}
