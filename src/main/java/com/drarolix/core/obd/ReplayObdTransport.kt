package com.drarolix.core.obd

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Deterministic fake ECU for development / offline replay.
 *
 * Generates plausible, slowly-evolving values for the probes the
 * diagnostic modes depend on, so the tool can be exercised end-to-end
 * with no adapter attached. These are simulated responses, clearly a
 * replay source, never real telemetry.
 */
internal class ReplayObdTransport : ObdTransport {
    private var opened = false
    private var startMs = 0L

    override val isOpen: Boolean get() = opened

    override suspend fun open() {
        opened = true
        // Simulated values are measured from open, so reopening restarts the warm-up.
        startMs = nowMs()
    }

    override suspend fun close() {
        opened = false
    }

    override suspend fun command(cmd: String, timeoutMs: Long): String {
        // Every reply waits 12 ms; timeoutMs is ignored.
        delay(12)
        return respond(cmd.uppercase().replace(" ", ""))
    }

    // ── Simulated engine state (slowly evolving) ──────────────────────────
    private fun elapsed(): Double = (nowMs() - startMs) / 1000.0

    /**
     * Coolant reaches its 92 cap after 60 s; intake reaches 48 after 80 s.
     */
    private fun coolant(): Int = (35 + elapsed() * 0.95).coerceAtMost(92.0).roundToInt()
    private fun intake(): Int = (28 + elapsed() * 0.25).coerceAtMost(48.0).roundToInt()
    private fun rpm(): Int {
        val t = elapsed()
        // This is a slow swing of 1710±890 with a period of about 9 s plus ±18 jitter. At t=0 it
        // gives 838, so the clamp rarely applies.
        return (1710 - cos(0.7 * t) * 890 + cos(7.0 * t) * 18).roundToInt().coerceIn(700, 6500)
    }

    /**
     * For example, rpm 800 gives throttle 3 and rpm 2600 gives 37.
     */
    private fun throttle(): Int = ((3 + ((rpm() - 800) / 1800.0) * 34).coerceIn(2.0, 90.0)).roundToInt()
    private fun load(): Int = ((18 + ((rpm() - 800) / 1800.0) * 55).coerceIn(10.0, 95.0)).roundToInt()

    /**
     * Out-of-range values clamp silently instead of widening past two hex digits.
     */
    private fun Int.hex(): String = this.coerceIn(0, 255).toString(16).uppercase().padStart(2, '0')

    private fun ascii(s: String): String =
        s.encodeToByteArray().joinToString("") { (it.toInt() and 0xFF).hex() }

    private fun bytes(vararg b: Int) = b.joinToString("") { it.hex() }

    private fun block2131(): String {
        val b = IntArray(23)
        b[0] = 0x00
        b[1] = 0x00
        b[2] = 0x00
        b[3] = 0x00
        // Bytes 4–5: rpm-derived 12-bit value, 0x10 flag in the high byte.
        val count = (rpm() / 16.4).roundToInt().coerceIn(0, 4095)
        b[4] = (count shr 8) or 0x10
        b[5] = count and 0xFF
        b[6] = 0
        b[7] = 0
        b[8] = 0
        b[9] = 0
        b[10] = 0
        b[11] = 0x02
        b[12] = 0x00
        b[13] = 0x00
        b[14] = 0x00
        b[15] = 0x00
        b[16] = 0x00
        b[17] = 0x00
        b[18] = 0x00
        b[19] = 0x00
        b[20] = 0x30
        b[21] = 0x00
        b[22] = 0x0A
        return "6131" + bytes(*b)
    }

    private fun block2130(): String {
        val b = intArrayOf(
            0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00,
            0xA0, 0x00, 0x0D, 0xD2,
            coolant() + 40, 0x00,
            0x1D, 0x00, 0x1D, 0x00, 0x00,
            0x30, 0x40, 0x10,
            0x00, 0x6A,
        )
        return "6130" + bytes(*b)
    }

    private fun block2132(): String {
        val b = intArrayOf(
            throttle(), 0x00, 0x00, 0x00,
            0x10, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x02,
            0x00, 0x00, 0x00,
        )
        return "6132" + bytes(*b)
    }

    private fun block2134(): String {
        val b = intArrayOf(
            0x2C,
            load(),
            0x13,
            intake() + 40,
            0x1F,
            0xFF, 0xF0,
            0x34, 0x90,
            0xA0, 0x28,
        )
        return "6134" + bytes(*b)
    }

    /**
     * Exact matches must stay above the prefix catch-alls, or "1A" and "21" would swallow them.
     */
    private fun respond(c: String): String = when {
        // ── ELM327 init ────────────────────────────────────────────────────
        c.startsWith("AT") -> when (c) {
            "ATRV" -> "14.2V"
            "ATDP" -> "ISO 15765-4 (CAN 11/500)"
            else -> "OK"
        }
        // ── Session control: positive response echoes the sub-function ──
        c == "1092" || c == "1081" -> "50" + c.substring(2)
        // ── Tester Present ─────────────────────────────────────────────────
        c == "3E01" -> "7E"
        // ── Identification reads ───────────────────────────────────────────
        c == "1A88" -> "5A88" + ascii("WDD2193751A060297")
        c == "1A87" -> "5A87" + ascii("A 113 153 07 79")
        c == "1A80" -> "5A80" + ascii("ME2.8 SW 0006")
        c == "1A86" -> "5A86" + ascii("BOSCH 0261S04")
        // Any other identification read: negative response, NRC 0x11
        c.startsWith("1A") -> "7F1A11"
        c == "1800FF00" -> "5800"
        c == "14FF00" -> "54"
        c.startsWith("01") -> "NO DATA" // standard Mode 01 is not simulated
        // ── Vendor PIDs ────────────────────────────────────────────────────
        c == "2131" -> block2131()
        c == "2130" -> block2130()
        c == "2132" -> block2132()
        c == "2134" -> block2134()
        // Every other vendor read: fixed filler payload
        c.startsWith("21") ->
            "6" + c.substring(1) + "0000000010000000000000020000"

        else -> "NO DATA"
    }
}
