/*
 * Turns the ECU's text replies into data and holds no state. Each parser first runs the reply
 * through frames, which uppercases it, splits it at CR, LF and '>', strips a one-digit frame
 * prefix, keeps only hex digits and drops empty and three-digit lines. recordAfter joins what is
 * left into one hex string and returns the bytes that follow a marker. asciiRuns, decodeVin and
 * decodeDtcs build on recordAfter. The lists above are plain command strings for callers to send.
 */
package com.drarolix.core.obd

/**
 * KWP2000-on-CAN dialogue with the Mercedes ME2.8 engine ECU (request header 7E1, replies on 7E9):
 * session requests, identification records, live data blocks (`21 xx` → `61 xx …`) and fault
 * memory (`18` → `58 <n> <hi lo status>…`).
 *
 * Replies are the adapter's text between prompts (spaces, line breaks, ISO-TP `n:` frame prefixes
 * and ">" are tolerated).
 */
object MercedesKwp {

    /** StartDiagnosticSession sub-functions, tried in turn: ECU-specific diagnostic (92), then default (81). */
    val SESSION_REQUESTS: List<String> = listOf("1092", "1081")

    /** Adapter set-up for the engine ECU: reset, echo/linefeeds/spaces/headers off, CAN 11/500, 7E1 → 7E9. */
    val ENGINE_INIT: List<String> = listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP6", "ATSH7E1", "ATCRA7E9")

    /** Known ME2.8 signals: engine speed in block 21 31, coolant in block 21 30. */
    val ME28_SIGNALS: List<SignalDef> = listOf(
        // 12-bit count in bytes 4–5 (the high nibble carries a status flag), 16.4 rpm per count.
        SignalDef(PidKind.RPM, "2131", offset = 4, width = 2, mask = 0x0FFF, scale = 16.4,
            min = 0.0, max = 8000.0, unit = "об/хв", label = "Оберти", source = SignalSource.COMMUNITY),
        SignalDef(PidKind.COOLANT, "2130", offset = 12, bias = -40.0,
            min = -40.0, max = 150.0, unit = "°C", label = "Охолодж.", source = SignalSource.COMMUNITY),
    )

    /** Live blocks polled in rotation besides 21 31 (which is read every cycle). */
    val LIVE_BLOCKS: List<String> = listOf("2130", "2132", "2134")

    /** ReadEcuIdentification records that carry ASCII texts (part number, software, supplier). */
    val ID_RECORDS: List<String> = listOf("1A80", "1A86", "1A87")

    /** One fault-memory entry: the two code bytes as four hex digits, and its raw status byte. */
    data class Dtc(val hex: String, val status: Int)

    /** True when [raw] holds a positive reply to service [sid], i.e. a line starting with sid + 0x40. */
    fun isPositive(raw: String, sid: Int): Boolean {
        // A positive reply's service byte is the request's plus 0x40, so sid 0x21 gives "61" and
        // sid 0x18 gives "58".
        val positive = (sid + 0x40).toString(16).uppercase().padStart(2, '0')
        // A reply counts as positive if any of its lines starts with that byte. The lines are
        // checked after frames has removed the frame prefixes.
        return frames(raw).any { it.startsWith(positive) }
    }

    /** The data bytes after [marker] (e.g. "6131", "5A87") in a reply; null when absent or empty. */
    fun recordAfter(raw: String, marker: String): IntArray? {
        // Joining the lines rebuilds a payload that ISO-TP split over several frames into one
        // continuous hex string.
        val hex = frames(raw).joinToString("")
        // Byte-aligned match only, so the marker can't straddle two bytes.
        var idx = hex.indexOf(marker)
        // Example: in "161310" the marker "6131" is first found at index 1, which is odd, so the
        // search resumes at index 2 and finds nothing.
        while (idx >= 0 && idx % 2 != 0) idx = hex.indexOf(marker, idx + 1)
        if (idx < 0) return null
        // Everything after the marker, up to the end of the reply, is paired into bytes, and a
        // trailing odd digit is dropped. Example: "61310A1B" with marker "6131" gives [0x0A,
        // 0x1B].
        val bytes = hex.substring(idx + marker.length).chunked(2).filter { it.length == 2 }
            .map { it.toInt(16) }.toIntArray()
        // A marker that ends the reply leaves no bytes, which also gives null.
        return bytes.takeIf { it.isNotEmpty() }
    }

    /** Printable ASCII runs of an identification record, split at non-printable bytes. */
    fun asciiRuns(bytes: IntArray): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        for (b in bytes) {
            // Example: bytes 41 42 00 43 give ["AB", "C"]. Consecutive non-printable bytes never
            // produce empty runs.
            if (b in 0x20..0x7E) sb.append(b.toChar())
            else if (sb.isNotEmpty()) { out += sb.toString(); sb.clear() }
        }
        // Flushes the run that was still open when the bytes ran out.
        if (sb.isNotEmpty()) out += sb.toString()
        return out
    }

    /** VIN from a `5A 88` reply; letters and digits only, 11 to 17 of them, else null. */
    fun decodeVin(raw: String): String? {
        val bytes = recordAfter(raw, "5A88") ?: return null
        // The runs are joined before filtering, so a VIN split by a space or a control byte still
        // comes out whole. The bytes are at most 0x7E, so only ASCII letters and digits survive.
        val vin = asciiRuns(bytes).joinToString("").filter { it.isLetterOrDigit() }
        // A length outside 11 to 17, including the empty result, gives null.
        return vin.takeIf { it.length in 11..17 }
    }

    /** Fault codes from a `58 <count> (hi lo status)…` reply; empty on a negative or empty reply. */
    fun decodeDtcs(raw: String): List<Dtc> {
        // The byte-aligned search for "58" skips a "58" that falls across two bytes. The bytes
        // after it begin with the fault count.
        val rec = recordAfter(raw, "58") ?: return emptyList()
        // Puts 0x58 back in front before passing the reply to N51Dtc.parseFaults, then keeps each
        // fault's code and status.
        return N51Dtc.parseFaults(intArrayOf(0x58) + rec).map { Dtc(it.code, it.status) }
    }

    /** Hex digits of each reply line, with ISO-TP frame prefixes ("0:", "1:") and the length line dropped. */
    private fun frames(raw: String): List<String> = raw.uppercase().split('\r', '\n', '>')
        .map { it.trim().replace(Regex("^[0-9A-F]:"), "") }
        .map { line -> line.filter { it in '0'..'9' || it in 'A'..'F' } }
        .filter { it.isNotEmpty() && it.length != 3 }
}
