/*
 * Talks to an OBD-II adapter over a raw stream pair with text commands and turns the replies into
 * an ObdSnapshot. Every command goes through send, which writes it and then waits in
 * readUntilPrompt for a '>' or a 4.5 second timeout, so commands run strictly one at a time on the
 * calling thread. init sends the adapter setup commands, and readSnapshot issues one query per
 * field and decodes each reply.
 */
package com.drarolix.android.obd

import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

class ElmSession(
    private val input: InputStream,
    private val output: OutputStream,
) {
    fun init() {
        listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0").forEach {
            send(it)
            // Each setup command gets a 90 ms pause after its prompt returns.
            Thread.sleep(90)
        }
    }

    fun readSnapshot(): ObdSnapshot {
        val rawProtocol = cleaned(send("ATDP"))
        val rpmData = pidBytes("010C")
        // Engine speed is (A*256+B)/4, for example bytes 0x1A,0xF8 give 6904/4 = 1726.
        val rpm = rpmData
            ?.takeIf { it.size >= 2 }
            ?.let { (((it[0] * 256) + it[1]) / 4) }

        return ObdSnapshot(
            protocol = rawProtocol.ifBlank { null },
            rpm = rpm,
            speedKmh = pidBytes("010D")?.firstOrNull(),
            coolantC = pidBytes("0105")?.firstOrNull()?.minus(40),
            intakeC = pidBytes("010F")?.firstOrNull()?.minus(40),
            throttlePct = pidBytes("0111")?.firstOrNull()?.times(100)?.div(255),
            voltage = cleaned(send("ATRV")).removeSuffix("V").trim().toDoubleOrNull(),
            dtcs = readDtcs(),
        )
    }

    private fun send(command: String): String {
        output.write((command + "\r").toByteArray())
        output.flush()
        return readUntilPrompt()
    }

    /**
     * On timeout this returns whatever arrived, possibly an empty string, which callers then treat
     * as no data.
     */
    private fun readUntilPrompt(): String {
        val reply = StringBuilder()
        val buffer = ByteArray(128)
        val deadline = System.currentTimeMillis() + 4500
        while (System.currentTimeMillis() < deadline) {
            // It polls available() every 15 ms instead of calling read directly, so the deadline
            // is checked even when nothing arrives.
            if (input.available() <= 0) {
                Thread.sleep(15)
                continue
            }
            val read = input.read(buffer)
            if (read <= 0) continue
            reply.append(String(buffer, 0, read))
            if (reply.indexOf(">") >= 0) break
        }
        return reply.toString()
    }

    private fun pidBytes(pid: String): IntArray? {
        // Dropping every non-hex character joins the spaced pairs, so "41 0C 1A F8" becomes
        // "410C1AF8".
        val compact = send(pid)
            .uppercase(Locale.ROOT)
            .filter { it in '0'..'9' || it in 'A'..'F' }
        // A reply echoes the PID with 0x40 added to the mode, so "010C" is looked for as "410C"
        // and the bytes after it are the data.
        val marker = "41" + pid.substring(2)
        val start = compact.indexOf(marker)
        if (start < 0) return null
        return compact.substring(start + marker.length)
            .chunked(2)
            .filter { it.length == 2 }
            .mapNotNull { it.toIntOrNull(16) }
            .toIntArray()
            .takeIf { it.isNotEmpty() }
    }

    private fun readDtcs(): List<String> {
        // A K-line ECU sends one "43" line per three codes; each line's bytes after its marker are codes.
        // A CAN line puts a count byte first, so it has an odd number of bytes after "43"; the count is skipped.
        // A CAN reply longer than one frame goes on in numbered lines ("1: …") that join its "0:" line; there
        // the count byte tells how many codes come before the padding.
        val data = send("03").uppercase(Locale.ROOT).split('\r', '\n').map(String::trim)
            .fold(listOf<String>()) { acc, l -> if (Regex("^[1-9A-F]:").containsMatchIn(l) && acc.isNotEmpty()) acc.dropLast(1) + (acc.last() + l.drop(2)) else acc + l }
            .map { line -> (if (line.startsWith("0:")) "0:" else "") + line.filter { it in '0'..'9' || it in 'A'..'F' } }
            .filter { "43" in it }.joinToString("") { l -> l.substringAfter("43").let { d -> when {
                // Here the first byte after "43" is the code count, so only 4 hex digits per code
                // are kept and the padding is left out.
                l.startsWith("0:") -> d.drop(2).take(4 * (d.take(2).toIntOrNull(16) ?: 0))
                d.length % 4 == 2 -> d.drop(2)
                else -> d
            } } }
        val bytes = data.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }
        val codes = mutableListOf<String>()
        var index = 0
        while (index + 1 < bytes.size) {
            val high = bytes[index]
            val low = bytes[index + 1]
            index += 2
            // A 0000 pair is padding, not a code.
            if (high == 0 && low == 0) continue
            // Top two bits of the first byte select the system letter, the rest are the code digits.
            val prefix = when ((high and 0xC0) shr 6) {
                0 -> 'P'
                1 -> 'C'
                2 -> 'B'
                else -> 'U'
            }
            // Bytes 0x01,0x33 decode to P0133.
            val d1 = (high and 0x30) shr 4
            val d2 = high and 0x0F
            val d3 = (low and 0xF0) shr 4
            val d4 = low and 0x0F
            codes += "$prefix$d1${d2.toString(16).uppercase(Locale.ROOT)}${d3.toString(16).uppercase(Locale.ROOT)}${d4.toString(16).uppercase(Locale.ROOT)}"
        }
        // Duplicates are dropped because the same code can arrive from more than one ECU or line.
        return codes.distinct()
    }

    /**
     * CR, LF and the '>' prompt all collapse into single spaces.
     */
    private fun cleaned(raw: String): String = raw
        .replace("\r", " ")
        .replace("\n", " ")
        .replace(">", " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}
