/*
 * Stand-in for the CAN-Tap adapter and the "Diag" board (ESP32 CAN bridges on a Mercedes W211),
 * which can't be had here. SimTap answers the line protocol the engines speak (HELLO, SPEED, LISTEN,
 * STREAM, WATCH, FILTER, CATCH, TX, PLAY, TXSTOP; on a Diag board also ARM, DISARM, REQ and AIR ...)
 * from a small simulated car, SimCar: an idling engine that broadcasts its temperatures and RPM, a
 * body module that moves the window, opens the trunk and locks on comfort frame 0x2B0 whoever sends
 * it, and an AIRMATIC module with level offsets, calibration and fault memory. Bus time only moves in
 * advance(ms). It is a CanTapLink itself for engine tests; SimBlePeripheral puts it on the air under
 * Robolectric's Bluetooth LE shadows.
 */
package com.drarolix.stubs.cantap

import com.drarolix.core.obd.CanTapLink

/** The simulated car behind the adapter. */
class SimCar {
    /**
     * Engine values stay where a test sets them and never drift as a running engine's temperatures
     * and RPM do.
     */
    var rpm = 780; var oilC = 92; var coolantC = 86; var intakeC = 31; var atfC = 68
    /** Window opening, 0 (closed) .. 100 %. */
    var windowOpen = 100; var trunkOpen = false; var locked = false
    /** Switches the driver holds down on the door panel (0x2B0 byte 0: [UP], [DOWN], [TRUNK], [LOCK]). */
    var switches = 0
    /** AIRMATIC level offsets in mm: front left, front right, rear. */
    val offset = intArrayOf(2, 1, -3)
    var calibrated = false; var valvesOpen = false; var pulses = 0
    /** N51 fault memory: code → status byte (bit 7 = present now). */
    val faults = linkedMapOf("5502" to 0x08, "5400" to 0x08)

    fun broadcast(): List<Pair<Int, IntArray>> = listOf(
        0x308 to intArrayOf(0, 0, oilC + 40, 0, 0, rpm shr 8, rpm and 0xFF, 0),
        0x608 to intArrayOf(0, 0, 0, 0, 0, 0, intakeC + 40, coolantC + 40),
        0x418 to intArrayOf(0, 0, 0, 0, 0, atfC + 40, 0, 0),
        0x2B0 to intArrayOf(switches, 0),
    )

    /** The body module acting on one frame on the bus. */
    fun onBus(id: Int, data: IntArray) {
        if (id != 0x2B0) return
        val b = data.getOrElse(0) { 0 }
        if (b and UP != 0) windowOpen = (windowOpen - 2).coerceAtLeast(0)
        if (b and DOWN != 0) windowOpen = (windowOpen + 2).coerceAtMost(100)
        if (b and TRUNK != 0) trunkOpen = true
        // Trunk and lock are only ever switched on, so nothing here closes the trunk or unlocks
        // the car as a real body module does.
        if (b and LOCK != 0) locked = true
    }

    companion object { const val UP = 0x01; const val DOWN = 0x02; const val TRUNK = 0x04; const val LOCK = 0x08 }
}

/** The adapter (or, with "Diag" in [name], the Diag board with AIR control) wired to [car]. */
class SimTap(val car: SimCar = SimCar(), val name: String = "CAN-Tap W211") : CanTapLink {
    private val air = name.contains("Diag")
    private var open = false
    private var sink: (String) -> Unit = {}
    private var dropped: () -> Unit = {}
    /** Every command received, in order. */
    val received = mutableListOf<String>()

    private var now = 0L; private var nextBroadcast = 0L
    private var speed = 83; private var listenOnly = true; private var streaming = false
    private var filter: Int? = null
    private var catchMode = 0; private var catchUntil = 0L
    private val baseline = HashSet<String>(); private val newCounts = HashMap<String, Int>()
    private val lastSeen = HashMap<Int, IntArray>()
    private var burst: Burst? = null
    private var armed = false; private var session = false

    private class Burst(val id: Int, val data: IntArray, var left: Int, val gap: Int, var next: Long, var sent: Int = 0)

    override val isOpen get() = open
    override suspend fun open() { open = true }
    override suspend fun close() { if (open) { open = false; dropped() } }
    override suspend fun send(cmd: String) { check(open) { "link closed" }; input(cmd) }
    override fun onLine(cb: (String) -> Unit) { sink = cb }
    override fun onDisconnect(cb: () -> Unit) { dropped = cb }

    /** One command line from the phone; the answers go to the line callback at once. */
    @Synchronized fun input(cmd: String) {
        received += cmd
        val p = cmd.trim().split(Regex("\\s+"))
        val on = p.getOrNull(1) != "0"
        emit(when (p[0].uppercase()) {
            "HELLO" -> if (air) "INFO DraroLix Diag v12 [twai] · AIR SESSION valve control"
                       else "INFO DraroLix CAN-Tap v3 [twai] @${speed}k ${if (listenOnly) "listen-only" else "active"}"
            "SPEED" -> { speed = p[1].toInt(); "OK SPEED $speed" }
            "LISTEN" -> { listenOnly = on; "OK LISTEN ${if (on) 1 else 0}" }
            "STREAM" -> { streaming = on; "OK STREAM ${if (on) 1 else 0}" }
            "WATCH" -> "OK WATCH ${if (on) 1 else 0}"
            "FILTER" -> { filter = p.getOrNull(1)?.toIntOrNull(16); "OK FILTER ${p.getOrNull(1)}" }
            "CATCH" -> {
                catchMode = if (on) 1 else 0; catchUntil = now + 1000; baseline.clear(); newCounts.clear()
                "OK CATCH${if (on) "" else " 0"}"
            }
            "TX", "PLAY" -> {
                val id = p[1].toInt(16)
                val tx = p[0].uppercase() == "TX"
                val data = if (tx) hexBytes(p[2]) else lastSeen[id] ?: IntArray(0)
                val rest = p.drop(if (tx) 3 else 2)
                listenOnly = false
                burst = Burst(id, data, rest.getOrNull(0)?.toInt() ?: 20, rest.getOrNull(1)?.toInt() ?: 100, now)
                "OK ${p[0].uppercase()}"
            }
            "TXSTOP" -> { burst?.let { emit("INFO TX done ${it.sent} ok 0 fail") }; burst = null; "OK TXSTOP" }
            "ARM" -> if (air) { armed = true; "OK ARM" } else "ERR ARM unknown"
            "DISARM" -> { armed = false; session = false; "OK DISARM" }
            "REQ" -> writeOffsets(hexBytes(p.getOrElse(3) { "" }))
            "AIR" -> if (air) air(p.drop(1)) else "ERR AIR unknown"
            else -> "ERR unknown $cmd"
        })
    }

    /** Runs the bus for [ms]: the car's broadcast every 100 ms, and any TX burst at its own gap. */
    @Synchronized fun advance(ms: Long) {
        val end = now + ms
        while (true) {
            val b = burst
            val next = minOf(nextBroadcast, b?.next ?: Long.MAX_VALUE)
            if (next > end) break
            now = next
            if (b != null && b.next == next) {
                car.onBus(b.id, b.data); b.sent++; b.next += b.gap
                // The fail count is always 0 because every frame here reaches the car, while on a
                // real CAN bus a frame that no other node acknowledges does not get through.
                if (--b.left <= 0) { burst = null; emit("INFO TX done ${b.sent} ok 0 fail") }
            } else {
                car.broadcast().forEach { (id, d) -> car.onBus(id, d); seen(id, d) }
                nextBroadcast += 100
            }
        }
        now = end
    }

    private fun seen(id: Int, d: IntArray) {
        lastSeen[id] = d
        if (speed != 83) return                      // the interior bus runs at 83.3 kbit/s
        val key = "${id.toString(16).uppercase()} ${hex(d)}"
        if (catchMode == 1) {
            baseline += key
            if (now >= catchUntil) { catchMode = 2; emit("INFO ARMED") }
        } else if (catchMode == 2 && key !in baseline) {
            emit("NEW $key x${newCounts.merge(key, 1, Int::plus)}")
        }
        if (streaming && (filter == null || filter == id)) emit("T $key")
    }

    private fun air(a: List<String>): String = when (a.getOrNull(0)?.uppercase()) {
        "SESSION" -> if (armed) { session = true; "AIR SESSION OK 5092" } else "AIR SESSION refused: not armed"
        "OFFSET" -> "AIR OFFSET (mm) ${triple()}"
        "HEIGHT" -> "AIR HEIGHT (mm) ${triple()} RAW=" + hex(intArrayOf(0x61, 0x02, 128 + car.offset[0], 0, 0,
            128 + car.offset[1], 0, 0, 128 + car.offset[2], 0, 0, 0xA0, 0x90))
        "CALSTATE" -> "AIR CALSTATE msb=${if (car.calibrated) 1 else 0} lsb=0"
        "UP", "DOWN" -> if (!session) "ERR AIR no session" else {
            val mm = (a.getOrNull(2)?.toIntOrNull() ?: 600) / 100 * if (a[0].uppercase() == "UP") 1 else -1
            val corners = when (a.getOrNull(1)) { "F" -> 0..1; "R" -> 2..2; else -> 0..2 }
            corners.forEach { car.offset[it] = (car.offset[it] + mm).coerceIn(-60, 40) }
            car.pulses++; car.valvesOpen = true
            "OK AIR ${a[0].uppercase()}"
        }
        "STOP" -> { car.valvesOpen = false; "OK AIR STOP" }
        "CAL" -> if (session) { car.calibrated = true; "AIR CAL OK" } else "AIR CAL refused: no session"
        "UNCAL" -> if (session) { car.calibrated = false; "AIR UNCAL OK" } else "AIR UNCAL refused: no session"
        "DTC" -> "AIR DTC OK " + hex(intArrayOf(0x58, car.faults.size) + car.faults.flatMap { (c, s) ->
            listOf(c.substring(0, 2).toInt(16), c.substring(2).toInt(16), s) })
        "DTCCLEAR" -> { car.faults.values.removeAll { it and 0x80 == 0 }; "AIR DTCCLEAR OK" }
        "STATUS" -> "AIR STATUS OK " + hex(intArrayOf(0x61, 0x03, 0, 0, 0, 0x80, 0, 0))   // terminal 87 on
        "VALVES" -> "AIR VALVES OK " + hex(IntArray(27) { i ->
            when {
                i == 0 -> 0x61; i == 1 -> 0x05
                i in 2..9 && car.valvesOpen -> if (i % 2 == 0) 120 else 128   // current, duty per corner
                i == 24 && car.valvesOpen -> 0xF0                            // all four energised
                else -> 0
            }
        })
        else -> "ERR AIR unknown"
    }

    /** REQ 78C 78D 3B 01 fl fr rear: writes the level offsets (signed bytes) in an open session. */
    private fun writeOffsets(b: IntArray): String {
        // Every refusal gets the same code 22, whether the session is closed, the request is short
        // or the identifier is another one, though KWP2000 has separate codes for a bad format or
        // an unsupported identifier.
        if (!session || b.size < 5 || b[0] != 0x3B || b[1] != 0x01) return "RX 78D 7F 3B 22"
        for (i in 0..2) car.offset[i] = b[2 + i].toByte().toInt()
        return "RX 78D 7B 01"
    }

    private fun triple() = "VAL=${car.offset[0]} VAR=${car.offset[1]} HA=${car.offset[2]}"
    private fun emit(line: String) = sink(line)
    private fun hex(d: IntArray) = d.joinToString("") { "%02X".format(it) }
    private fun hexBytes(s: String) = IntArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16) }
}
