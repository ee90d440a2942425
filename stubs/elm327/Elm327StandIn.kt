/*
 * Answers ELM327 command lines at once from the simulated car: command waits a fixed 2 ms whatever
 * timeoutMs says, and outputStream queues the whole reply before write returns, while a real
 * adapter waits out its timeout on a silent ECU.
 */
package com.drarolix.stubs.elm327

import com.drarolix.core.obd.ObdTransport
import com.drarolix.core.obd.ReplayObdTransport
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * STAND-IN for an ELM327 OBD-II adapter (a Bluetooth SPP device) plugged into a small simulated
 * petrol car on ISO 9141-2 (K-line). Not a real device: answers are computed from [car].
 *
 * It speaks the ELM327 text protocol the way the chip does: `\r`-terminated commands, echo until
 * ATE0, spaces until ATS0, "SEARCHING..." on the first request after ATSP0, "?" for unknown
 * commands, "NO DATA" when the ECU is silent, and a ">" prompt after every reply. The car answers
 * Mode 01 (support bitmaps, monitor status, live PIDs), 02 (freeze frame), 03/07 (stored/pending
 * DTCs), 04 (clear), 09 02 (VIN); KWP requests (Mercedes) get "NO DATA" from it.
 *
 * With `mercedes = true` the car is a Mercedes on CAN 11/500 instead: its engine ECU answers the KWP
 * requests [com.drarolix.core.obd.MercedesKwp] sends (sessions, identification, live blocks) as the
 * code's own simulated ME2.8 ([ReplayObdTransport]) does, its fault memory (18/14) and Mode 03/07 (a count
 * byte after 43/47, as on CAN) from [car]'s codes; replies longer than one CAN frame come as the chip prints
 * ISO-TP messages ("00F", "0:", "1:"…).
 *
 * Use it as an [ObdTransport] directly, or hand [inputStream]/[outputStream] out as a Bluetooth
 * socket's streams: bytes written run a command at each `\r`, the reply can then be read.
 */
class Elm327StandIn(val car: Car = Car(), mercedes: Boolean = false) : ObdTransport {

    /** The Mercedes engine ECU, or null on the K-line car. */
    private val ecu = if (mercedes) ReplayObdTransport().also { runBlocking { it.open() } } else null

    /** The simulated car. RPM, throttle, speed, load and MAF follow a slow drive cycle in wall time. */
    class Car {
        /** Off: the ECU stops answering (every OBD request gives NO DATA). */
        @Volatile var ignitionOn = true
        /** Warms by 0.5 °C per read until 90 °C; set it to simulate an overheat. */
        @Volatile var coolantC = 40.0
        @Volatile var intakeC = 25.0
        @Volatile var fuelPct = 62.0
        val vin = "WVWZZZ1KZAW000001"
        val stored = mutableListOf<String>()
        val pending = mutableListOf<String>()
        /** Mode 02 frame 0, captured (PID → data bytes) when the first stored DTC is set. */
        var freezeFrame: Map<String, IntArray>? = null
        /** Monitors not complete since the last clear. */
        var monitorsIncomplete = false
        private val t0 = System.nanoTime()

        /** Set: the driver holds the pedal at this throttle %, so RPM, speed, load and MAF hold steady. */
        @Volatile var heldThrottlePct: Double? = null

        private fun t() = (System.nanoTime() - t0) / 1e9
        fun throttlePct(): Double = heldThrottlePct ?: (5 + 15 * (1 - cos(0.8 * t())))
        fun rpm(): Double = if (ignitionOn) 750 + throttlePct() * 60 else 0.0
        fun speedKmh(): Double = ((throttlePct() - 5) * 3).coerceAtLeast(0.0)
        fun loadPct(): Double = 18 + throttlePct() * 1.5
        fun mafGs(): Double = rpm() * loadPct() / 5000
        fun runtimeS(): Int = t().toInt()
        fun voltage(): Double = if (ignitionOn) 14.1 - throttlePct() / 100 else 12.4

        /** Store a code (or a pending one); the first stored code also captures the freeze frame. */
        fun setDtc(code: String, pendingOnly: Boolean = false) {
            if (pendingOnly) { pending += code; return }
            if (stored.isEmpty()) freezeFrame = FF_PIDS.associateWith { pidData(it)!! }
            stored += code
        }

        /** Mode 04: codes, freeze frame and monitor results are erased. */
        fun clear() { stored.clear(); pending.clear(); freezeFrame = null; monitorsIncomplete = true }

        /** Data bytes of a Mode 01 PID, null when unsupported. */
        fun pidData(pid: String): IntArray? = when (pid) {
            "00" -> bitmap(0x00); "20" -> bitmap(0x20); "40" -> bitmap(0x40)
            "01" -> intArrayOf((if (stored.isEmpty()) 0 else 0x80) or stored.size.coerceAtMost(0x7F), 0x07, 0x65,
                if (monitorsIncomplete) 0x65 else 0x00)
            "04" -> byte(loadPct() * 255 / 100)
            "05" -> { if (coolantC < 90) coolantC += 0.5; byte(coolantC + 40) }
            "06" -> byte(128 + 3 * cos(runtimeS().toDouble()))
            "07" -> byte(131.0)
            "0C" -> word(rpm() * 4)
            "0D" -> byte(speedKmh())
            "0F" -> byte(intakeC + 40)
            "10" -> word(mafGs() * 100)
            "11" -> byte(throttlePct() * 255 / 100)
            "1F" -> word(runtimeS().toDouble())
            "21" -> word(0.0)
            "2F" -> byte(fuelPct * 255 / 100)
            else -> null
        }

        private fun byte(v: Double) = intArrayOf(v.roundToInt().coerceIn(0, 255))
        private fun word(v: Double) = v.roundToInt().coerceIn(0, 0xFFFF).let { intArrayOf(it shr 8, it and 0xFF) }
        /** Support bitmap of PIDs base+1..base+32; bit base+32 says the next page exists. */
        private fun bitmap(base: Int): IntArray? {
            val ids = SUPPORTED.map { it.toInt(16) }
            val page = ids.filter { it in base + 1..base + 32 } + listOfNotNull((base + 32).takeIf { ids.any { it > base + 32 } })
            if (page.isEmpty()) return null
            val bits = page.fold(0L) { acc, p -> acc or (1L shl (32 - (p - base))) }
            return IntArray(4) { ((bits shr (24 - 8 * it)) and 0xFF).toInt() }
        }
    }

    private var opened = false
    private var echo = true
    private var spaces = true
    private var protocol = "0"
    private var searched = false
    private val pendingIn = ByteArrayOutputStream()
    private val outBuf = ArrayDeque<Byte>()
    private val lock = Any()

    override val isOpen: Boolean get() = opened
    override suspend fun open() { opened = true }
    override suspend fun close() { opened = false }

    override suspend fun command(cmd: String, timeoutMs: Long): String {
        check(opened) { "adapter closed" }
        delay(2)
        return synchronized(lock) { respond(cmd) }
    }

    /** The adapter's whole reply to one command line: echo (if on), body, blank line and prompt. */
    fun respond(command: String): String {
        val c = command.trim().uppercase(Locale.ROOT).replace(" ", "")
        val body = if (c.startsWith("AT")) at(c) else obd(c)
        return (if (echo) command.trim() + "\r" else "") + body + "\r\r>"
    }

    /** Bytes the adapter sends back, as a Bluetooth socket's input stream delivers them. */
    val inputStream: InputStream = object : InputStream() {
        override fun available(): Int = synchronized(lock) { outBuf.size }
        // An empty queue reads as -1, end of stream, at once, while a real Bluetooth socket's
        // input stream blocks until bytes arrive and gives -1 only when closed.
        override fun read(): Int = synchronized(lock) { outBuf.removeFirstOrNull()?.toInt()?.and(0xFF) ?: -1 }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            synchronized(lock) {
                if (outBuf.isEmpty()) return -1
                val n = minOf(len, outBuf.size)
                for (i in 0 until n) b[off + i] = outBuf.removeFirst()
                return n
            }
        }
    }

    /** Bytes sent to the adapter; each `\r` runs the command line collected so far. */
    val outputStream: OutputStream = object : OutputStream() {
        override fun write(b: Int) {
            synchronized(lock) {
                if (b.toChar() != '\r') { pendingIn.write(b); return }
                val line = pendingIn.toString(Charsets.US_ASCII.name()); pendingIn.reset()
                respond(line).toByteArray(Charsets.US_ASCII).forEach { outBuf.addLast(it) }
            }
        }
    }

    private fun at(c: String): String = when {
        c == "ATZ" -> { echo = true; spaces = true; protocol = "0"; searched = false; "\r\rELM327 v1.5" }
        c == "ATI" -> "ELM327 v1.5"
        c == "ATE0" || c == "ATE1" -> { echo = c == "ATE1"; "OK" }
        c == "ATS0" || c == "ATS1" -> { spaces = c == "ATS1"; "OK" }
        // These commands are acknowledged but have no effect: replies never get linefeeds or
        // header bytes and every request reaches the one ECU, where a real ELM327 acts on ATL1,
        // ATH1, ATSH, ATCRA and ATD.
        c in setOf("ATL0", "ATL1", "ATH0", "ATH1", "ATD") || c.startsWith("ATSH") || c.startsWith("ATCRA") -> "OK"
        c.startsWith("ATSP") && c.length == 5 -> { protocol = c.substring(4); searched = false; "OK" }
        // The name follows the car, not the protocol set, so after ATSP6 the K-line car still
        // reports ISO 9141-2, while a real adapter names the protocol it was set to.
        c == "ATDP" -> (if (protocol == "0") "AUTO, " else "") + if (ecu == null) "ISO 9141-2" else "ISO 15765-4 (CAN 11/500)"
        c == "ATRV" -> String.format(Locale.ROOT, "%.1fV", car.voltage())
        else -> "?"
    }

    private fun obd(c: String): String {
        if (c.isEmpty() || c.length % 2 != 0 || c.any { it !in '0'..'9' && it !in 'A'..'F' }) return "?"
        // A forced protocol finds no bus of its kind: no CAN on the K-line car, no K-line on the Mercedes.
        if (protocol !in setOf("0", if (ecu == null) "3" else "6")) return if (ecu == null) "CAN ERROR" else "BUS INIT: ...ERROR"
        val search = if (protocol == "0" && !searched) "SEARCHING...\r" else ""
        searched = true
        // A silent ECU gives NO DATA even on the first search, where a real adapter that finds no
        // ECU prints UNABLE TO CONNECT.
        if (!car.ignitionOn) return search + "NO DATA"
        if (ecu != null) return search + kwp(c, ecu)
        val mode = c.substring(0, 2)
        val data: List<List<Int>>? = when (mode) {
            "01" -> if (c.length != 4) null else car.pidData(c.substring(2))?.let { listOf(listOf(0x41, c.substring(2, 4).toInt(16)) + it.toList()) }
            "02" -> if (c.length != 6) null else car.freezeFrame?.get(c.substring(2, 4))
                ?.let { listOf(listOf(0x42, c.substring(2, 4).toInt(16), 0) + it.toList()) }
            "03" -> dtcLines(0x43, car.stored)
            "07" -> dtcLines(0x47, car.pending)
            "04" -> { car.clear(); listOf(listOf(0x44)) }
            "09" -> if (c == "0902") car.vin.toByteArray().toList().let { listOf(0, 0, 0) + it.map { b -> b.toInt() } }
                .chunked(4).mapIndexed { i, part -> listOf(0x49, 0x02, i + 1) + part } else null
            else -> null
        }
        val lines = data ?: return search + "NO DATA"
        return search + lines.joinToString("\r") { hex(it) }
    }

    private fun hex(line: List<Int>) = line.joinToString(if (spaces) " " else "") { String.format(Locale.ROOT, "%02X", it) }

    /** The Mercedes ECU's reply to one request, as the adapter prints it. */
    private fun kwp(c: String, ecu: ReplayObdTransport): String {
        val reply = when {
            // Every stored code is listed with status 80, ignoring the status and group the
            // request names, by which KWP2000's service 18 selects codes.
            c.startsWith("18") -> listOf(0x58, car.stored.size) + car.stored.flatMap { encodeDtc(it) + 0x80 }
            c.startsWith("14") -> { car.clear(); listOf(0x54) }
            c == "03" || c == "07" -> (if (c == "03") car.stored else car.pending).let { listOf(0x40 + c.toInt(16), it.size) + it.flatMap(::encodeDtc) }
            else -> runBlocking { ecu.command(c) }.let { r -> if (r == "NO DATA") return r else r.chunked(2).map { it.toInt(16) } }
        }
        if (reply.size <= 7) return hex(reply)
        val frames = listOf(reply.take(6)) + reply.drop(6).chunked(7)
        return (listOf(String.format(Locale.ROOT, "%03X", reply.size)) +
            frames.mapIndexed { i, f -> "%X:".format(i % 16) + (if (spaces) " " else "") + hex(f) }).joinToString("\r")
    }

    /** K-line Mode 03/07 reply: three codes per line, padded with 00 00. */
    private fun dtcLines(sid: Int, codes: List<String>): List<List<Int>> =
        codes.map { encodeDtc(it) }.ifEmpty { listOf(listOf(0, 0)) }.chunked(3)
            .map { chunk -> listOf(sid) + chunk.flatten() + List(2 * (3 - chunk.size)) { 0 } }

    private fun encodeDtc(code: String): List<Int> {
        val sys = "PCBU".indexOf(code[0])
        val v = code.substring(1).toInt(16)
        return listOf((sys shl 6) or (v shr 8), v and 0xFF)
    }

    private companion object {
        val SUPPORTED = listOf("01", "04", "05", "06", "07", "0C", "0D", "0F", "10", "11", "1F", "21", "2F")
        val FF_PIDS = listOf("04", "05", "0C", "0D", "11")
    }
}
