package com.drarolix.core.obd

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Air suspension engine: drives the AIR / REQ command lines over a [CanTapLink] and
 * publishes its progress as [State].
 */
class AirSuspensionEngine(
    private val link: CanTapLink,
) {
    private val _state = MutableStateFlow(State())

    // ── one-shot awaiter for [request]: a reply matching [re] completes [def] ──
    private class Awaiter(val re: Regex, val def: CompletableDeferred<String>) { var matched: String? = null }
    private var pending: Awaiter? = null

    private companion object {
        // ── regex watches ───────────────────────────────────────────────────────────
        private val DISARM_RE = Regex("DISARM", RegexOption.IGNORE_CASE)
        // any reply to a write: RX 78D, a raw 7B 01 or SET OK
        private val WRITE_RE = Regex("RX\\s*78D|7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val WRITE_OK_RE = Regex("7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val CALSTATE_RE = Regex("CALSTATE", RegexOption.IGNORE_CASE)
        /**
         * Case-sensitive, so only lowercase msb= and lsb= are read.
         */
        private val CALSTATE_BITS_RE = Regex("msb=([01])\\s+lsb=([01])")
    }

    /** Re-read the levelling calibration state on reconnect/demand. */
    suspend fun refreshCalState() {
        op("Читаю калібрування") {
            val on = readCalStateInternal()
            if (on != null) {
                _state.update { it.copy(calState = on) }
            } else {
                _state.update { it.copy(error = "Стан калібрування не прочитано") }
            }
        }
    }

    /** AIR CALSTATE — true if either calibration bit (msb, lsb) is set.
     *  null on timeout or when the reply carries no bits. */
    private suspend fun readCalStateInternal(): Boolean? {
        val line = request("AIR CALSTATE", CALSTATE_RE, 3500) ?: return null
        val m = CALSTATE_BITS_RE.find(line) ?: return null
        return m.groupValues[1] == "1" || m.groupValues[2] == "1"   // msb || lsb
    }

    /** Per-corner zero-offset write: REQ 78C → 78D with 0x3B, sub 0x01 and the three
     *  corner offsets. true if the reply shows 7B 01 or SET OK, false otherwise or on timeout. */
    private suspend fun writeOffsetInternal(o: Offset): Boolean {
        val d = "3B" + "01" + sHex(o.fl) + sHex(o.fr) + sHex(o.rear)
        val line = request("REQ 78C 78D $d", WRITE_RE, 3500) ?: return false
        // An RX 78D line ends the wait, but only 7B 01 or SET OK counts as success.
        return WRITE_OK_RE.containsMatchIn(line)
    }

    /** Sends DISARM and waits up to 2 s for its echo, ignoring any failure. */
    private suspend fun disarmQuietly() { runCatching { request("DISARM", DISARM_RE, 2000) } }

    /** Runs [block] unless another operation is busy: sets the busy label (clearing the
     *  error) and always clears the busy flag afterwards. */
    private suspend inline fun op(label: String, block: () -> Unit) {
        // A call made while another operation is busy is dropped silently, without setting an
        // error.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = label, error = null) }
        try { block() } finally { _state.update { it.copy(busy = null) } }
    }

    /** Sends a command on the link without awaiting a reply. */
    private suspend fun send(cmd: String) { link.send(cmd) }

    /**
     * Send a command and await an incoming line matching [re], up to timeoutMs.
     * Returns that line, falling back to [Awaiter.matched] on timeout; null if there is
     * none or it is empty.
     */
    private suspend fun request(cmd: String, re: Regex, timeoutMs: Long): String? {
        val a = Awaiter(re, CompletableDeferred())
        // Set before sending so that a reply arriving right after the send still finds its
        // awaiter. Only one awaiter is held, so a newer request displaces an older one.
        pending = a
        link.send(cmd)
        val got = withTimeoutOrNull(timeoutMs) { a.def.await() }
        // Clear the slot only if it still holds this awaiter, since a later request may already
        // have replaced it.
        if (pending === a) pending = null
        // On timeout, fall back to any line recorded in matched; an empty line counts as no reply.
        return (got ?: a.matched)?.ifEmpty { null }
    }
}
