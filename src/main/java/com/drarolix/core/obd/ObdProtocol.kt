package com.drarolix.core.obd

/**
 * Pure, platform-independent ELM327/OBD-II response interpretation, free of any transport/IO.
 *
 * All functions take the raw response text exactly as returned between prompts (may
 * contain line breaks, echo, ">"). They tolerate whitespace and noise.
 */

private val ELM_STATUS = listOf(
    "SEARCHING", "NODATA", "NO DATA", "UNABLETOCONNECT", "UNABLE TO CONNECT", "BUFFERFULL",
    "BUFFER FULL", "BUSINIT", "BUS INIT", "CANERROR", "CAN ERROR", "STOPPED", "ERROR", "?", "OK",
)

/** Strip everything but hex digits, uppercase. */
private fun hexOnly(raw: String): String = raw.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }

/** True when the response is an ELM status banner (no actual payload). */
fun isStatusOnly(raw: String): Boolean {
    // Empty or prompt-only replies count as status-only, so callers yield null or an empty list.
    val up = raw.uppercase().replace(">", " ").trim()
    if (up.isEmpty()) return true
    // Status-only when a status word is present and fewer than two hex digits remain besides it.
    val hasStatus = ELM_STATUS.any { up.contains(it) }
    // Both conditions are needed: a reply that also carries data bytes is not status-only.
    val hex = hexOnly(ELM_STATUS.fold(up) { rest, word -> rest.replace(word, " ") })
    return hasStatus && hex.length < 2
}

/** Extract the data-bytes that follow a 41 <pid> echo (e.g. 0C, 41 -> A,B). */
fun mode01Data(raw: String, pid: String): IntArray? {
    if (isStatusOnly(raw)) return null
    val hex = hexOnly(raw)
    val marker = "41" + pid.uppercase()
    // First match wins; every later byte, other frames included, is returned as data, e.g. "41 0C
    // 1A F8" gives [0x1A, 0xF8].
    val idx = hex.indexOf(marker)
    if (idx < 0) return null
    val data = hex.substring(idx + marker.length)
    // A trailing odd nibble is dropped.
    val bytes = data.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }.toIntArray()
    return if (bytes.isEmpty()) null else bytes
}

/** Data bytes following the given echo, or null when the echo is absent. */
private fun afterEcho(raw: String, echo: String): IntArray? {
    val hex = hexOnly(raw)
    val idx = hex.indexOf(echo)
    if (idx < 0) return null
    val data = hex.substring(idx + echo.length)
    // Unlike mode01Data, this applies no status check and can return an empty array.
    return data.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }.toIntArray()
}

/** Decode DTCs from a Mode 03/07/0A style response (prefix byte 43/47/4A then pairs). */
fun decodeDtcs(raw: String, responseByte: String): List<String> {
    if (isStatusOnly(raw)) return emptyList()
    val marker = responseByte // "43", "47", "4A"
    // A K-line ECU sends one marked line per three codes; each line's bytes after its marker are codes.
    // A CAN line puts a count byte first, so it has an odd number of bytes after the marker; the count is skipped.
    // A CAN reply longer than one frame goes on in numbered lines ("1: …") that join its "0:" line; there the
    // count byte tells how many codes come before the padding.
    val payload = raw.uppercase().split('\r', '\n').map(String::trim)
        .fold(listOf<String>()) { acc, l -> if (Regex("^[1-9A-F]:").containsMatchIn(l) && acc.isNotEmpty()) acc.dropLast(1) + (acc.last() + l.drop(2)) else acc + l }
        .filter { marker in hexOnly(it) }
        .joinToString("") { l -> hexOnly(l).substringAfter(marker).let { d -> when {
            l.startsWith("0:") -> d.drop(2).take(4 * (d.take(2).toIntOrNull(16) ?: 0))
            d.length % 4 == 2 -> d.drop(2)
            else -> d
        } } }
    val bytes = payload.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }
    val out = mutableListOf<String>()
    var i = 0
    // A trailing unpaired byte is ignored.
    while (i + 1 < bytes.size) {
        val a = bytes[i]; val b = bytes[i + 1]; i += 2
        // 00 00 pairs are padding and yield no code.
        if (a == 0 && b == 0) continue
        // Top two bits pick the letter, e.g. 01 33 gives P0133.
        val sys = charArrayOf('P', 'C', 'B', 'U')[(a and 0xC0) shr 6]
        val d1 = (a and 0x30) shr 4
        val d2 = (a and 0x0F).toString(16).uppercase()
        val d3 = ((b and 0xF0) shr 4).toString(16).uppercase()
        val d4 = (b and 0x0F).toString(16).uppercase()
        out.add("$sys$d1$d2$d3$d4")
    }
    // Removes codes repeated across ECUs, keeping first-seen order.
    return out.distinct()
}

/** Decode a VIN from Mode 09 PID 02 response. Returns a VIN of 11 to 17 characters or null. */
fun decodeVin(raw: String): String? {
    if (isStatusOnly(raw)) return null
    // Responses arrive as several lines: "49 02 01 4D 45 55 3F ..." and continuation lines
    // prefixed with a sequence byte. Strip line prefixes and collect ASCII data bytes.
    val joined = raw.uppercase()
        .split('\r', '\n', '>')
        // a CAN continuation line ("1: 5A 5A …") keeps the colon after its frame number
        .map { it.trim().filterIndexed { i, c -> c in '0'..'9' || c in 'A'..'F' || (i == 1 && c == ':') } }
        .filter { it.isNotEmpty() }
        .fold(StringBuilder()) { sb, line ->
            // drop everything up to and including "4902"; a CAN continuation line is all data after its
            // frame number, and other lines are skipped
            val body = line.indexOf("4902").let {
                if (it >= 0) line.substring(it + 4)
                else return@fold if (line.getOrNull(1) == ':') sb.append(line.substring(2)) else sb
            }
            // a leading byte of 01..03 is treated as a sequence byte and dropped
            val withoutSeq = if (body.length >= 2 && (body.substring(0, 2).toIntOrNull(16) ?: 0) in 1..3) {
                // This also strips a real data byte of 01..03 right after 4902.
                body.substring(2)
            } else body
            sb.append(withoutSeq)
        }
    val bytes = joined.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }
    // Non-printable bytes are discarded before the length check.
    val ascii = bytes.filter { it in 0x20..0x7E }.map { it.toChar() }.joinToString("")
    val filtered = ascii.filter { it.isLetterOrDigit() }
    return if (filtered.length in 11..17) filtered else null
}

/** Decode the adapter supply voltage from ATRV (e.g. "12.6V" or "12.4 V"). */
fun decodeVoltage(raw: String): Double? {
    // "12.6V" becomes "12.6 ", so the first token parses to 12.6.
    val cleaned = raw.replace(Regex("[^0-9.]"), " ").trim()
    val first = cleaned.split(Regex("\\s+")).firstOrNull() ?: return null
    return first.toDoubleOrNull()
}

/** Decode Mode 01 PID 01 ("41 01 <A> <B> <C> <D>") into a [Readiness] snapshot. */
fun decodeReadiness(raw: String): Readiness? {
    val d = mode01Data(raw, "01") ?: return null
    if (d.size < 4) return null
    val a = d[0]; val b = d[1]; val c = d[2]; val dd = d[3]

    // Ready when the completion bit is 0; null when unsupported.
    fun monitor(supportedBit: Int, readyBit: Int, name: String): MonitorStatus? =
        if ((b shr supportedBit) and 1 == 1) MonitorStatus(name, (b shr readyBit) and 1 == 0) else null

    val monitors = buildList {
        monitor(0, 4, "Пропуски запалювання")?.let { add(it) }
        monitor(1, 5, "Паливна система")?.let { add(it) }
        monitor(2, 6, "Компоненти")?.let { add(it) }
    }
    val catNames = listOf("Каталізатор", "Підігрів каталізатора", "EVAP", "Вторинне повітря", "Кондиціонер", "Лямбда-зонди", "Підігрів лямбда", "EGR/VVT")
    val expanded = buildList {
        for (i in catNames.indices) {
            // Bit i of C marks support and bit i of D marks incomplete.
            if ((c shr i) and 1 == 1) add(MonitorStatus(catNames[i], ((dd shr i) and 1) == 0))
        }
    }
    // A=0x83 gives MIL on and three DTCs.
    return Readiness(milOn = (a and 0x80) != 0, dtcCount = a and 0x7F, monitors = monitors + expanded)
}

/** Extract Mode 02 freeze-frame data bytes for a PID ("42 <pid> <data...>"). */
fun mode02Data(raw: String, pid: String): IntArray? {
    if (isStatusOnly(raw)) return null
    val hex = hexOnly(raw)
    val marker = "42" + pid.uppercase()
    val idx = hex.indexOf(marker)
    if (idx < 0) return null
    // strip "42 PID" + frame-number byte
    val afterPid = hex.substring(idx + marker.length)
    // following byte is the frame index; data starts after it
    val data = if (afterPid.length >= 2) afterPid.substring(2) else afterPid
    return data.chunked(2).filter { it.length == 2 }.mapNotNull { it.toIntOrNull(16) }.toIntArray()
}
