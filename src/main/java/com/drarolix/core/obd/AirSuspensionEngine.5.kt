package com.drarolix.core.obd

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.text.Regex
import kotlin.text.RegexOption

// This file shows part 5 of 10 of the class AirSuspensionEngine. This part holds the
// session routines that return the air suspension to the factory, close the session,
// and read the current offset, with their state updates.
//
// Members used here and declared in other parts:
//   private suspend fun readOffsetInternal(): Offset?
//   private suspend fun writeOffsetInternal(o: Offset): Boolean
//   private suspend fun send(cmd: String)
//   private suspend fun request(cmd: String, regex: Regex, timeoutMs: Long): String
//   class Offset
//   class State
class AirSuspensionEngine {

    private var holdJob: Job? = null
    private var keepAliveJob: Job? = null
    private val _state: MutableStateFlow<State>

    /**
     * Возврат в завод: `AIR STOP` → запись бекапа → `DISARM`.
     * Без бекапа или при отказе записи сессия остаётся открытой, в state пишется ошибка.
     */
    suspend fun toFactory() {
        // While another routine holds busy, this call does nothing.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Повертаю в завод", error = null) }
        try {
            holdJob?.cancel(); holdJob = null
            send("AIR STOP")
            val backup = _state.value.backup
            if (backup == null) {
                _state.update { it.copy(error = "Бекап не зчитано — стік НЕ відновлено. Не роз'єднуй, натисни «Бекап».") }
                // Returning here skips DISARM and leaves keep-alive running, so the session stays
                // open and the user can retry; the finally block still clears busy.
                return
            } else if (!writeOffsetInternal(backup)) {
                _state.update { it.copy(error = "Відновлення стоку відхилено — авто НЕ в заводі, спробуй ще") }
                return
            }
            request("DISARM", DISARM_RE, 2500L)
            // Keep-alive stops only after DISARM is answered; if the request throws, the session
            // stays marked active with keep-alive running.
            keepAliveJob?.cancel(); keepAliveJob = null
            _state.update { it.copy(active = false, sessionStartMs = 0, msg = "Повернуто в завод — авто підрівнюється") }
        } finally { _state.update { it.copy(busy = null) } }
    }

    companion object {
        /**
         * Matches the reply in any letter case.
         */
        private val DISARM_RE = Regex("DISARM", RegexOption.IGNORE_CASE)
    }

    /** Закрытие сессии без записи бекапа: `AIR STOP` → `DISARM`. */
    suspend fun closeSession() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Закриваю", error = null) }
        try {
            holdJob?.cancel(); holdJob = null
            send("AIR STOP")
            request("DISARM", DISARM_RE, 2500L)
            keepAliveJob?.cancel(); keepAliveJob = null
            // Unlike toFactory, sessionStartMs is left unchanged.
            _state.update { it.copy(active = false, msg = "Сесію закрито") }
        } finally { _state.update { it.copy(busy = null) } }
    }

    suspend fun captureOffset(): Offset? {
        // Returns null when busy, the same as a failed read.
        if (_state.value.busy != null) return null
        _state.update { it.copy(busy = "Зчитую") }
        return try { readOffsetInternal() } finally { _state.update { it.copy(busy = null) } }
    }
}
