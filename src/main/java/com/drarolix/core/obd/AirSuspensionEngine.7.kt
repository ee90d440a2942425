package com.drarolix.core.obd

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.text.Regex
import kotlin.text.RegexOption

// This file shows part of the class AirSuspensionEngine. This part reads and clears the
// air suspension fault memory and writes the outcome into the observable state.
// Members used here but declared elsewhere in the class:
//   private suspend fun request(cmd: String, regex: Regex, timeoutMs: Long): String?
//   class State
class AirSuspensionEngine {

    companion object {
        /**
         * The lookahead stops this from also matching an `AIR DTCCLEAR` reply, so a read never
         * takes a clear's answer.
         */
        private val DTC_RE = Regex("""AIR DTC(?!CLEAR)""", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_RE = Regex("""AIR DTCCLEAR""", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_OK_RE = Regex("""DTCCLEAR OK""", RegexOption.IGNORE_CASE)
    }

    private val _state = MutableStateFlow(State())

    /**
     * Reads the fault memory with `AIR DTC`. A reply whose first byte is 0x58 is parsed
     * into the fault list; otherwise an error text is stored. Does nothing while busy.
     */
    suspend fun refreshFaults() {
        // A non-null busy means another operation is running; the call returns without changing
        // state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Читаю помилки", error = null) }
        try {
            val line = request("AIR DTC", DTC_RE, 4000L)
            if (line == null) {
                _state.update { it.copy(error = "Помилки не прочитано") }
                return
            }
            val bytes = AirDiag.rawBytes(line)
            // getOrNull keeps an empty byte array from throwing; a null, empty or non-0x58 reply
            // is treated as no answer.
            if (bytes == null || bytes.getOrNull(0)?.toInt() != 0x58) {
                _state.update { it.copy(error = "Модуль не відповів на запит помилок") }
                return
            }
            val faults = N51Dtc.parseFaults(bytes)
            _state.update {
                it.copy(
                    faults = faults,
                    message = if (faults.isEmpty()) "Помилок нема" else "Помилок: ${faults.size}",
                    lastError = null,
                )
            }
        } finally {
            // Runs on every path, including the early returns and exceptions, so busy never stays
            // set.
            _state.update { it.copy(busy = null) }
        }
    }

    /**
     * Clears the fault memory with `AIR DTCCLEAR`. Only a reply containing `DTCCLEAR OK`
     * empties the fault list; any other reply stores an error text. Does nothing while busy.
     */
    suspend fun clearFaults() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Стираю помилки", error = null) }
        try {
            val line = request("AIR DTCCLEAR", DTCCLEAR_RE, 4000L)
            // A null reply also lands in the error branch, and the fault list is kept.
            if (line != null && DTCCLEAR_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(faults = emptyList(), message = "Пам'ять помилок стерто", lastError = null) }
            } else {
                _state.update { it.copy(error = "Стирання помилок відхилено") }
            }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

}
