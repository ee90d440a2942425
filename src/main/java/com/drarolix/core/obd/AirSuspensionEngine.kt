package com.drarolix.core.obd

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Link setup, start and stop routines, the keep-alive loop, and the disconnect handling.
// Members used here but declared elsewhere in this class:
//   private suspend fun send(cmd: String)
//   private suspend fun request(cmd: String, regex: Regex, timeoutMs: Long): String?
//   class State
class AirSuspensionEngine(private val link: CanTapLink) {

    // ---- запит/відповідь ----------------------------------------------------------------------
    private class Awaiter(val re: Regex, val def: CompletableDeferred<String?>) {
        var matched: String? = null
    }
    private var holdJob: Job? = null
    private var keepAliveJob: Job? = null
    private var pending: Awaiter? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val holdScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private companion object {
        const val HOLD_CADENCE_MS = 650L
        const val MAX_FRONT_SKEW_MM = 15
        const val MAX_LEVEL_MM = 40
        const val MAX_OFFSET_MM = 25
        const val PULSE_MS = 600

        // ---- розпізнавалка ----------------------------------------------------------------------
        private val HELLO_RE = Regex("INFO|Diag", RegexOption.IGNORE_CASE)
        private val CAP_RE = Regex("AIR\\s+SESSION|valve control", RegexOption.IGNORE_CASE)
        private val VER_RE = Regex("v(\\d+)")
        private val ARM_RE = Regex("(OK|ERR)\\s+ARM", RegexOption.IGNORE_CASE)
        private val DISARM_RE = Regex("DISARM", RegexOption.IGNORE_CASE)
        private val SESSION_RE = Regex("SESSION", RegexOption.IGNORE_CASE)
        private val SESSION_OK_RE = Regex("50\\s*92|OK\\s*5092", RegexOption.IGNORE_CASE)
        private val SESSION_RETRY_RE = Regex("nrc\\s*21|timeout|no answer", RegexOption.IGNORE_CASE)
        private val OFFSET_RE = Regex("OFFSET \\(mm\\)", RegexOption.IGNORE_CASE)
        private val HEIGHT_RE = Regex("HEIGHT \\(mm\\)", RegexOption.IGNORE_CASE)
        private val WRITE_RE = Regex("RX\\s*78D|7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val WRITE_OK_RE = Regex("7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val TRIPLE_RE = Regex("VAL=(-?\\d+)\\s+VAR=(-?\\d+)\\s+HA=(-?\\d+)")
        private val CAL_RE = Regex("AIR CAL", RegexOption.IGNORE_CASE)
        // This also matches inside "UNCAL OK", so that reply satisfies it too.
        private val CAL_OK_RE = Regex("CAL OK", RegexOption.IGNORE_CASE)
        private val UNCAL_RE = Regex("UNCAL", RegexOption.IGNORE_CASE)
        private val UNCAL_OK_RE = Regex("UNCAL OK", RegexOption.IGNORE_CASE)
        private val CALSTATE_RE = Regex("CALSTATE", RegexOption.IGNORE_CASE)
        private val CALSTATE_BITS_RE = Regex("msb=([01])\\s+lsb=([01])")
        // The lookahead keeps "AIR DTCCLEAR" from matching here.
        private val DTC_RE = Regex("AIR DTC(?!CLEAR)", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_RE = Regex("AIR DTCCLEAR", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_OK_RE = Regex("DTCCLEAR OK", RegexOption.IGNORE_CASE)
        private val DIAG_STATUS_RE = Regex("AIR STATUS", RegexOption.IGNORE_CASE)
        private val DIAG_VALVES_RE = Regex("AIR VALVES", RegexOption.IGNORE_CASE)
        private val HEIGHT_ANY_RE = Regex("AIR HEIGHT", RegexOption.IGNORE_CASE)
    }

    suspend fun start() {
        // Handlers are registered before open() so lines arriving right after the link opens
        // already reach recv.
        link.onLine { recv(it) }
        link.onDisconnect { markDisconnected() }
        if (!link.isOpen) link.open()
        val hello = request("HELLO", HELLO_RE, 2_500)
        // A missing reply within 2.5 s still counts as connected; only a reply without the AIR
        // capability markers is rejected.
        if (hello == null || CAP_RE.containsMatchIn(hello)) {
            // The version keeps its "v" prefix, e.g. "v12"; with no reply or no match the previous
            // fwVersion stays.
            _state.update { it.copy(connected = true, fwVersion = hello?.let { h -> VER_RE.find(h)?.value } ?: it.fwVersion, message = null) }
        } else {
            // The link is closed before throwing; runCatching keeps a close failure from replacing
            // this error.
            runCatching { link.close() }
            error("Плата без AIR-керування підвіскою — це не той Diag. Онови прошивку.")
        }
    }

    suspend fun stopLink() {
        holdJob?.cancel(); holdJob = null
        keepAliveJob?.cancel(); keepAliveJob = null
        runCatching { link.close() }
        // After this, any job later launched in holdScope is cancelled at once.
        holdScope.cancel()
    }

    // ---- внутрішнє ----------------------------------------------------------------------------
    private fun startKeepAlive() {
        keepAliveJob?.cancel()
        keepAliveJob = holdScope.launch {
            while (isActive) {
                delay(60_000)
                // Checked only after each 60 s wait, so the first ping comes a minute in and the
                // loop ends once the session drops.
                if (!_state.value.session) break
                // runCatching keeps one failed send from ending the loop.
                if (_state.value.busy == null) runCatching { send("HELLO") }   // пінг для утримання сесії
            }
        }
    }

    private fun markDisconnected() {
        holdJob?.cancel(); holdJob = null
        keepAliveJob?.cancel(); keepAliveJob = null
        // Completing with an empty string resumes a caller suspended in request instead of leaving
        // it hanging after the link drops.
        pending?.let { it.def.complete("") }; pending = null
        _state.update { it.copy(connected = false, session = false, height = null) }
    }


}
