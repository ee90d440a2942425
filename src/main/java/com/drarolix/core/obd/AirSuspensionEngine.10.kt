package com.drarolix.core.obd

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

class AirSuspensionEngine {

    /** Which axle a height-changing op covers. */
    enum class Axis(val code: String) { ALL("ALL"), FRONT("F"), REAR("R") }

    data class State(
        val connected: Boolean = false,
        val session: Boolean = false,
        val backup: Offset? = null,
        val height: Offset? = null,
        val busy: String? = null,
        val level: Int = 0,
        /** true/false/null; null = unknown. */
        val calibrated: Boolean? = null,
        val fwVersion: String? = null,
        val info: String? = null,
        val error: String? = null,
        val diag: AirDiag.Snapshot? = null,
        val faults: List<N51Dtc.Fault>? = null,
    )

    /** Wheel triple in mm: front left, front right, rear. */
    data class Offset(val fl: Int, val fr: Int, val rear: Int) {
        override fun toString() = "$fl / $fr / $rear"
    }

    // ── reply regexes ───────────────────────────────────────────────────────────
    private companion object {
        val HELLO_RE         = Regex("INFO|Diag", RegexOption.IGNORE_CASE)
        val CAP_RE           = Regex("AIR\\s+SESSION|valve control", RegexOption.IGNORE_CASE)
        val VER_RE           = Regex("v(\\d+)")
        val ARM_RE           = Regex("(OK|ERR)\\s+ARM", RegexOption.IGNORE_CASE)
        val DISARM_RE        = Regex("DISARM", RegexOption.IGNORE_CASE)
        val SESSION_RE       = Regex("SESSION", RegexOption.IGNORE_CASE)
        val SESSION_OK_RE    = Regex("50\\s*92|OK\\s*5092", RegexOption.IGNORE_CASE)
        val SESSION_RETRY_RE = Regex("nrc\\s*21|timeout|no answer", RegexOption.IGNORE_CASE)
        val OFFSET_RE        = Regex("OFFSET \\(mm\\)", RegexOption.IGNORE_CASE)
        val HEIGHT_RE        = Regex("HEIGHT \\(mm\\)", RegexOption.IGNORE_CASE)
        /**
         * RX 78D lines also end a write wait; WRITE_OK_RE is the one that confirms success.
         */
        val WRITE_RE         = Regex("RX\\s*78D|7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        val WRITE_OK_RE      = Regex("7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        val TRIPLE_RE        = Regex("VAL=(-?\\d+)\\s+VAR=(-?\\d+)\\s+HA=(-?\\d+)")
        val CAL_RE           = Regex("AIR CAL", RegexOption.IGNORE_CASE)
        val CAL_OK_RE        = Regex("CAL OK", RegexOption.IGNORE_CASE)
        /**
         * This also matches "UNCAL OK", so success must be checked with UNCAL_OK_RE.
         */
        val UNCAL_RE         = Regex("UNCAL", RegexOption.IGNORE_CASE)
        val UNCAL_OK_RE      = Regex("UNCAL OK", RegexOption.IGNORE_CASE)
        val CALSTATE_RE      = Regex("CALSTATE", RegexOption.IGNORE_CASE)
        val CALSTATE_BITS_RE = Regex("msb=([01])\\s+lsb=([01])")
        /**
         * The lookahead stops "AIR DTCCLEAR" lines from also matching the DTC pattern.
         */
        val DTC_RE           = Regex("AIR DTC(?!CLEAR)", RegexOption.IGNORE_CASE)
        val DTCCLEAR_RE      = Regex("AIR DTCCLEAR", RegexOption.IGNORE_CASE)
        val DTCCLEAR_OK_RE   = Regex("DTCCLEAR OK", RegexOption.IGNORE_CASE)
        val DIAG_STATUS_RE   = Regex("AIR STATUS", RegexOption.IGNORE_CASE)
        val DIAG_VALVES_RE   = Regex("AIR VALVES", RegexOption.IGNORE_CASE)
        val HEIGHT_ANY_RE    = Regex("AIR HEIGHT", RegexOption.IGNORE_CASE)
    }

    // ── state ──────────────────────────────────────────────────────────────────
    /** A one-shot waiter for the next reply line that matches [re]. */
    private class Awaiter(val re: Regex, val def: CompletableDeferred<String>) {
        var matched: String? = null
    }
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private var pending: Awaiter? = null

    // raw handler: resolve the one-shot waiter, then apply app-state transitions.
    internal fun onLine(raw: String) {
        // Blank lines never reach the waiter or the state.
        val l = raw.trim(); if (l.isEmpty()) return
        // The waiter is cleared before it is completed, so a new waiter set while completion runs
        // is not wiped out. A matched line still goes on to the state checks below.
        pending?.let { p -> if (p.re.containsMatchIn(l)) { p.matched = l; pending = null; p.def.complete(l) } }
        when {
            l.startsWith("INFO") && l.contains("Diag") -> _state.update {
                // The stored version keeps the leading "v", e.g. "v12". A Diag INFO line with no
                // version keeps the previous value.
                it.copy(fwVersion = VER_RE.find(l)?.value ?: it.fwVersion)
            }
            // A line such as "ERR ARM" can both resolve an ARM_RE waiter and set error, here to
            // "ARM".
            l.startsWith("ERR") -> _state.update { it.copy(error = l.removePrefix("ERR").trim()) }
        }
    }

    /** Uppercase hex of the low byte, at least 2 digits wide. */
    private fun sHex(n: Int) = (n and 0xff).toString(16).padStart(2, '0').uppercase(Locale.ROOT)

}
