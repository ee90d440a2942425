package com.drarolix.core.obd

import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The OBD-II state machine. Drives the whole session off PID *availability* rather than static
 * models-to-PID lists:
 *
 *     connect → Mercedes probe → initAdapter → warmup → protocol (ATDP) → discover supported PIDs →
 *     voltage + DTCs → poll loop
 */
class ObdEngine(
    private val transport: ObdTransport,
    private val preferMercedesCan: Boolean = true,
    private val extraSignals: List<SignalDef> = emptyList(),
) {
    private val _state = MutableStateFlow(ObdLiveState())
    val state: StateFlow<ObdLiveState> = _state.asStateFlow()

    /** Scout of the running session, told about newly confirmed signals. */
    @Volatile private var liveScout: SignalScout? = null

    /** Turns a [SignalCandidate] into a [SignalDef] and adds it to the live signals; null if it can't be converted. */
    fun confirmCandidate(cand: SignalCandidate): SignalDef? {
        // On a failed conversion, the live signals and state are left unchanged.
        val def = cand.toSignalDef() ?: return null
        // Builds a new list instead of mutating the old one, so anyone holding the previous
        // reference still sees an unchanged list.
        liveSignals = liveSignals + def
        liveScout?.markKnown(listOf(def))
        _state.value = _state.value.copy(activeSignals = liveSignals)
        return def
    }

    @Volatile private var liveSignals: List<SignalDef> = emptyList()

    private val windows = HashMap<PidKind, ArrayDeque<Double>>()
    private val history = HashMap<PidKind, ArrayDeque<Float>>()
    /** Short median prefilter so a single junk frame can't spike the value. */
    private val smoothRing = HashMap<PidKind, ArrayDeque<Double>>()
    private fun smoothValue(kind: PidKind, raw: Double): Double {
        // Kinds outside smoothKinds, such as RPM and SPEED, are returned as read, with no median
        // lag.
        if (kind !in smoothKinds) return raw
        val r = smoothRing.getOrPut(kind) { ArrayDeque() }
        // Keeps only the newest three readings per kind.
        r.addLast(raw); if (r.size > 3) r.removeFirst()
        // Until three samples have arrived, the raw value passes through unfiltered.
        if (r.size < 3) return raw
        // Median of the last three readings: for 90, 250, 91 the sorted list is 90, 91, 250, so 91
        // is returned and the single spike is dropped.
        return r.sorted()[1]
    }

    // Per-PID transient streak counters and extremes.
    private val transientStreak = HashMap<PidKind, Int>()
    private val extremes = HashMap<PidKind, Pair<Float, Float>>()

    private val rpmRing = ArrayDeque<Float>()

    private var recordStartMs = 0L
    private var sampleClock = 0L

    private var recording = false

    private val debouncer = TriggerDebouncer(40L)

    // ----- Session recording: (time in ms, values) rows -----
    private val sessionBuffer: MutableList<Pair<Long, Map<String, Double>>> = ArrayList()

    /** Kinds passed through the median prefilter in [smoothValue]. */
    private val smoothKinds = setOf(
        PidKind.COOLANT,
        PidKind.OIL_TEMP,
        PidKind.TRANS_TEMP,
        PidKind.INTAKE_TEMP,
        PidKind.AMBIENT_TEMP,
        PidKind.CATALYST_TEMP,
        PidKind.CONTROL_VOLTAGE,
        PidKind.FUEL_LEVEL,
        PidKind.BARO,
        PidKind.SHORT_TRIM_1,
        PidKind.SHORT_TRIM_2,
        PidKind.LONG_TRIM_1,
        PidKind.LONG_TRIM_2,
    )

    private val corePriority: List<PidKind> = listOf(
        PidKind.RPM,
        PidKind.SPEED,
        PidKind.COOLANT,
        PidKind.THROTTLE,
        PidKind.ENGINE_LOAD,
        PidKind.INTAKE_TEMP,
    )

    private val hotCore: List<PidKind> = listOf(
        PidKind.RPM,
        PidKind.SPEED,
        PidKind.THROTTLE,
        PidKind.ENGINE_LOAD,
    )

    // ----- Per-PID alarm policy -----
    private enum class Policy { IDLE_ROUGHNESS, FUEL_TRIM, LOW_VOLTAGE, OVERHEAT_112, OVERHEAT_135, NONE }
    /**
     * Each kind maps to exactly one policy; unlisted kinds get NONE.
     */
    private fun policyFor(kind: PidKind) = when (kind) {
        PidKind.RPM -> Policy.IDLE_ROUGHNESS
        PidKind.SHORT_TRIM_1, PidKind.LONG_TRIM_1,
        PidKind.SHORT_TRIM_2, PidKind.LONG_TRIM_2 -> Policy.FUEL_TRIM
        PidKind.CONTROL_VOLTAGE -> Policy.LOW_VOLTAGE
        PidKind.COOLANT -> Policy.OVERHEAT_112
        PidKind.OIL_TEMP -> Policy.OVERHEAT_135
        else -> Policy.NONE
    }

    // ------------------------------------------------------------------ run ------------------------------------------------------------------

    suspend fun run() {
        try {
            // The transport is opened only when it is not already open.
            if (!transport.isOpen) transport.open()

            // Mercedes path first when enabled; a failed probe counts as "not Mercedes" and
            // falls through to the generic session.
            if (preferMercedesCan && runCatching { probeMercedes() }.getOrDefault(false)) {
                runMercedes()
                // The Mercedes session replaces the generic one, so adapter init, PID discovery
                // and the generic stream loop are skipped.
                return
            }

            initAdapter()
            warmup()

            // Protocol name via ATDP; null if the command fails or the reply is blank.
            val protocol = runCatching { transport.command("ATDP") }
                .getOrNull()?.cleaned()?.takeIf { it.isNotBlank() }

            val supported = discoverSupported()
            val active = orderActive(supported)
            _state.value = _state.value.copy(
                connected = true,
                protocol = protocol,
                supportedCount = supported.size,
                fault = null,
            )

            // Voltage and DTCs once before streaming.
            refreshVoltage()
            refreshDtcs()

            streamLoop(active, readIdentityInLoop = true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of being caught below
            // and shown as a fault.
            throw e
        } catch (e: Throwable) {
            // Any other failure ends the session and is shown as the fault.
            _state.value = _state.value.copy(connected = false, fault = e.message ?: "OBD stream error")
        }
    }


    /* ---------------- streaming ---------------- */

    // PIDs that move fast enough to be worth re‑sampling every cycle.
    private val hotPids = listOf(
        PidKind.RPM, PidKind.SPEED, PidKind.THROTTLE, PidKind.ENGINE_LOAD,
        PidKind.DISTANCE_MIL, PidKind.RUN_TIME, PidKind.COMMANDED_EGR
    )

    /** Pid polling loop.
     *  Two priority groups: the hot PIDs are sampled every cycle, while the
     *  remaining ones take turns in a single rotating slot per cycle.
     */
    private suspend fun streamLoop(active: List<ObdPid>, readIdentityInLoop: Boolean) {
        var rotate = 0
        var cycleStart = nowMs()
        var cyclesInWindow = 0
        var deadCycles = 0
        val hot = active.filter { hotPids.contains(it.kind) }
        val rotating = active.filter { !hotPids.contains(it.kind) }

        while (coroutineContext.isActive) {
            val toPoll = buildList {
                addAll(hot)
                // Each non-hot PID gets this one slot in turn, so with 4 rotating PIDs each is
                // read every 4th cycle while hot PIDs are read every cycle.
                if (rotating.isNotEmpty()) add(rotating[rotate % rotating.size])
            }
            rotate++

            var ok = 0
            for (p in toPoll) {
                if (pollOne(p)) ok++
            }
            sampleClock++

            if (readIdentityInLoop) {
                // VIN once early on, readiness shortly after and then periodically
                if (sampleClock == 3L && _state.value.vin == null) refreshVin()
                if (sampleClock == 5L || sampleClock % 300L == 0L) refreshReadiness()
            }

            cyclesInWindow++
            // Too many cycles in a row without a single answer means the link is gone
            if (ok == 0) {
                // Six cycles in a row with no successful poll throw and end the loop; any success
                // resets the count. An empty poll list also ends here.
                if (++deadCycles >= DEAD_CYCLES_LIMIT) error("Звʼязок зі сканером втрачено")
            } else {
                deadCycles = 0
            }

            val elapsed = nowMs() - cycleStart
            if (elapsed >= 1000L) {
                // Rate over a window of at least one second, so never divided by zero: 12 cycles
                // over 1500 ms give 8.0 Hz.
                val hz = cyclesInWindow * 1000.0 / elapsed
                cycleStart = nowMs()
                cyclesInWindow = 0
                refreshVoltage()

                // One snapshot per window, capped at 7200; once full, later snapshots are dropped
                // while sessionSeconds keeps counting.
                if (recording && sessionBuffer.size < MAX_SESSION_ROWS) {
                    sessionBuffer.add(nowMs() to _state.value.readings.mapValues { it.value.value })
                }
                _state.value = _state.value.copy(
                    hz = hz,
                    extremes = extremes.toMap(),
                    sessionSeconds = if (recording) ((nowMs() - recordStartMs) / 1000).toInt()
                    else _state.value.sessionSeconds,
                    sessionRows = sessionBuffer.size
                )
            }
            // Gives other coroutines a turn and checks for cancellation, even when no poll in this
            // cycle suspended.
            yield()
        }
    }

    /** Clear all stored/pending DTCs (Mode 04, or 14FF00 in Mercedes mode). */
    suspend fun clearDtcs(): Boolean = runCatching {
        if (_state.value.mode == "mercedes") {
            transport.command("14FF00")
            refreshMercedesDtcs()
        } else {
            transport.command("04")
            refreshDtcs()
        }
        // Any exception, including one from the refresh, makes this return false.
        true
    }.getOrDefault(false)

    suspend fun refreshDtcs() {
        if (_state.value.mode == "mercedes") {
            refreshMercedesDtcs()
            return
        }
        // Stored and pending codes are queried separately, so one failing query yields an empty
        // list for that kind without discarding the other.
        val stored = runCatching { decodeDtcs(transport.command("03"), "43") }.getOrElse { emptyList() }
        val pending = runCatching { decodeDtcs(transport.command("07"), "47") }.getOrElse { emptyList() }
        _state.value = _state.value.copy(dtcs = stored, pendingDtcs = pending)
    }

    suspend fun refreshVin() {
        val vin = runCatching { decodeVin(transport.command("0902", timeoutMs = 6000)) }.getOrNull()
        // A failed or undecodable read keeps the previously known VIN.
        if (vin != null) _state.value = _state.value.copy(vin = vin)
    }

    /** Capture a freeze-frame (Mode 02, frame 0) of key PIDs. */
    suspend fun refreshFreezeFrame() {
        val ff = HashMap<PidKind, Double>()
        for (k in listOf(PidKind.RPM, PidKind.SPEED, PidKind.COOLANT, PidKind.ENGINE_LOAD, PidKind.THROTTLE)) {
            val pid = OBD_PIDS.first { it.kind == k }
            // A PID whose request throws is skipped, so the frame can hold fewer than five values.
            val raw = runCatching { transport.command("02" + pid.pid + "00") }.getOrNull() ?: continue
            mode02Data(raw, pid.pid)?.let { ints -> pid.decode(ints)?.let { ff[k] = it } }
        }
        // The previous freeze frame is kept when no PID decodes.
        if (ff.isNotEmpty()) _state.value = _state.value.copy(freezeFrame = ff)
    }

    /** Dismiss the current snapshot. */
    fun consumeSnapshot() { _state.value = _state.value.copy(snapshot = null) }

    /** Reset live peak/min extremes. */
    fun resetPeaks() { extremes.clear(); _state.value = _state.value.copy(extremes = emptyMap()) }

    // ---------------- Record ----------------

    fun startRecording() {
        sessionBuffer.clear()
        recording = true
        recordStartMs = nowMs()
        extremes.clear()
        _state.value = _state.value.copy(extremes = emptyMap(), sessionRows = 0, sessionSeconds = 0, recording = true)
    }

    fun stopRecording() {
        // The session buffer is kept after stopping; only startRecording clears it.
        recording = false
        _state.value = _state.value.copy(recording = false)
    }

    fun recordedSeries(): Map<String, List<Float>> {
        if (sessionBuffer.isEmpty()) return emptyMap()
        val kinds = sessionBuffer.flatMap { it.second.keys }.distinct()
        // Keys seen in fewer than two samples are dropped; rows lacking a key are skipped, so a
        // series can be shorter than the buffer and is not aligned to sample times.
        return kinds.associateWith { k -> sessionBuffer.mapNotNull { it.second[k]?.toFloat() } }
            .filterValues { it.size >= 2 }
    }

    /** Length of the recorded session in seconds (0 when empty). */
    fun recordedDurationSec(): Int {
        if (sessionBuffer.isEmpty()) return 0
        // Integer division truncates, e.g. a 2999 ms span gives 2. Assumes the buffer is in time
        // order.
        return ((sessionBuffer.last().first - sessionBuffer.first().first) / 1000).toInt()
    }

    /** Serialize the recorded session to CSV. Null when there are no samples. */
    fun exportSessionCsv(): String? {
        if (sessionBuffer.isEmpty()) return null
        val kinds = sessionBuffer.flatMap { it.second.keys }.distinct()
        val t0 = sessionBuffer.first().first
        val sb = StringBuilder("time_s")
        for (k in kinds) {
            sb.append(',')
            val p = OBD_PIDS.firstOrNull { it.kind.name == k }
            sb.append(p?.label ?: k)
        }
        sb.append('\n')
        for ((t, row) in sessionBuffer) {
            // Milliseconds from the first sample become seconds, e.g. 1500 gives 1.5.
            sb.append(((t - t0) / 1000.0))
            for (k in kinds) {
                sb.append(',')
                // A missing value leaves an empty cell so later columns stay aligned.
                sb.append(row[k]?.let { format1(it) } ?: "")
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private suspend fun openMercedesSession(): Boolean {
        // Try the session request sequence up to 8 rounds, pausing between rounds.
        repeat(SESSION_TRIES) {
            for (s in MercedesKwp.SESSION_REQUESTS) {
                val r = runCatching { transport.command(s, 2500L) }.getOrNull() ?: continue
                if (MercedesKwp.isPositive(r, 0x10)) {
                    // Hold with TesterPresent so the session stays open afterwards.
                    runCatching { transport.command("3E01", 1500L) }
                    return true
                }
            }
            // Runs only after a full round without a positive reply.
            delay(400L)
        }
        return false
    }

    private suspend fun probeMercedes(): Boolean {
        // Reset and configure the adapter, then try a session request and an identification read.
        for (cmd in MercedesKwp.ENGINE_INIT) {
            runCatching { transport.command(cmd, 2500L) }
            delay(40L)
        }
        // A failed command becomes an empty string and counts as not positive.
        val session = runCatching { transport.command("1092", 2000L) }.getOrNull().orEmpty()
        if (MercedesKwp.isPositive(session, 0x10)) return true
        val vin = runCatching { transport.command("1A88", 2500L) }.getOrNull().orEmpty()
        return MercedesKwp.isPositive(vin, 0x1A)
    }

    /**
     * Mercedes-цикл: ініціалізація ЕБК, діагностична сесія 7E1, ідентифікація, DTC і напруга.
     * Далі або стандартний OBD-II стрим (якщо ЕБК відповідає на PID-и), або ротаційне
     * опитування KWP-блоків.
     */
    private suspend fun runMercedes() {
        // Команди ініціалізації; помилки окремих команд ігноруються.
        for (cmd in MercedesKwp.ENGINE_INIT) {
            runCatching { transport.command(cmd, 3000) }
            delay(40)
        }
        val sessionOk = openMercedesSession()
        _state.value = _state.value.copy(
            connected = true,
            protocol = if (sessionOk) "Mercedes CAN · 7E1"
            else "Mercedes CAN · 7E1 (без сесії)",
            mode = "mercedes",
            warning = if (sessionOk) null
            else "ЕБК не відкрив діагностичну сесію — дані можуть бути неповні",
        )
        refreshMercedesIdentity()
        refreshMercedesDtcs()
        refreshVoltage()
        // A failed discovery counts as no PID support and falls through to KWP block polling.
        val supported = runCatching { discoverSupported() }.getOrDefault(emptySet())
        // ЕБК відповідає на стандартні OBD-II PID-и — звичайний стрим.
        if (supported.isNotEmpty()) {
            _state.value = _state.value.copy(
                protocol = "Mercedes CAN · OBD-II @7E1",
                supportedCount = supported.size,
            )
            // The KWP rotation below runs only when no standard PIDs answered.
            streamLoop(orderActive(supported), readIdentityInLoop = false)
            return
        }

        val pidByKind = OBD_PIDS.associateBy { it.kind }
        val scout = SignalScout()
        // Відомі сигнали ME28 плюс додаткові; скаут шукає серед решти байтів блоків.
        liveSignals = MercedesKwp.ME28_SIGNALS + extraSignals
        scout.markKnown(liveSignals)
        liveScout = scout
        val blocks = MercedesKwp.LIVE_BLOCKS

        var cycleStart = nowMs()
        var cyclesInWindow = 0
        var hz = 0.0
        var deadCycles = 0
        var tpCounter = 0
        var scoutIdx = 0
        // Insertion order keeps mercBlocks in the order each block first answered.
        val blockRaw = LinkedHashMap<String, String>()

        while (currentCoroutineContext().isActive) {
            // TesterPresent (3E01) кожні 20 циклів.
            if (tpCounter++ >= 20) {
                runCatching { transport.command("3E01", 600) }
                tpCounter = 0
            }
            var gotAny = false
            // Блок 21 31 опитується щоциклу.
            runCatching { transport.command("2131", 700) }.getOrNull()?.let { raw ->
                MercedesKwp.recordAfter(raw, "6131")?.let { rec ->
                    ingestBlock(blockRaw, scout, pidByKind, "2131", rec); gotAny = true
                }
            }
            // Плюс один з решти блоків (live-блоки та блоки сигналів) по черзі.
            val scoutBlocks = liveSignals.map { it.block }
            // Rebuilt every cycle because liveSignals can change between cycles. distinct() keeps
            // a block shared by several signals to one poll per round, and 2131 is left out
            // because it is already polled every cycle.
            val rotate = (blocks + scoutBlocks).distinct().filter { it != "2131" }
            if (rotate.isNotEmpty()) {
                // The index wraps modulo the current list size, so it stays in range even if the
                // list shrinks.
                val bank = rotate[scoutIdx % rotate.size]
                scoutIdx++
                runCatching { transport.command(bank, 700) }.getOrNull()?.let { raw ->
                    MercedesKwp.recordAfter(raw, SignalDef.responseMarker(bank))?.let { rec ->
                        ingestBlock(blockRaw, scout, pidByKind, bank, rec); gotAny = true
                    }
                }
            }
            sampleClock++
            cyclesInWindow++
            // 6 циклів поспіль без жодної відповіді — зв'язок вважається втраченим.
            if (!gotAny) {
                // One answered block is enough to reset the count. Only six fully silent cycles in
                // a row end the loop.
                if (++deadCycles >= DEAD_CYCLES_LIMIT) throw IllegalStateException("Звʼязок зі сканером втрачено")
            } else deadCycles = 0

            val elapsed = nowMs() - cycleStart
            // Раз на секунду: частота циклу, напруга, запис сесії та оновлення стану.
            if (elapsed >= 1000) {
                // For example, 12 cycles in 1500 ms gives 8.0 Hz.
                hz = cyclesInWindow * 1000.0 / elapsed
                cycleStart = nowMs(); cyclesInWindow = 0
                refreshVoltage()
                val cur = _state.value
                // Samples are added at most once per second, so the 7200 cap holds at least two
                // hours of recording.
                if (recording && sessionBuffer.size < MAX_SESSION_ROWS) {
                    sessionBuffer.add(nowMs() to cur.readings.mapValues { it.value.value })
                }
                _state.value = cur.copy(
                    hz = hz, extremes = extremes.toMap(),
                    sessionSeconds = if (recording) ((nowMs() - recordStartMs) / 1000).toInt() else cur.sessionSeconds,
                    sessionRows = sessionBuffer.size,
                    mercBlocks = blockRaw.map { (b, r) ->
                        MercBlock(
                            block = b,
                            bytes = r,
                            note = if (b == "2131" && cur.readings[PidKind.RPM] != null)
                                "${cur.readings[PidKind.RPM]!!.value.toInt()} об/хв" else null,
                        )
                    },
                    activeSignals = liveSignals,
                    signalCandidates = scout.candidates().take(6),
                )
            }
            // Lets cancellation and other coroutines run even when commands return immediately.
            yield()
        }
    }

    /**
     * Stores one block's raw record as hex and feeds every live signal defined on that
     * block, then lets the scout look at the record against the current engine speed.
     */
    private fun ingestBlock(
        blockRaw: LinkedHashMap<String, String>,
        scout: SignalScout,
        pidByKind: Map<PidKind, ObdPid>,
        block: String,
        rec: IntArray,
    ) {
        // Each value becomes two uppercase hex digits, e.g. [10, 255] gives "0AFF".
        blockRaw[block] = rec.joinToString("") { it.toString(16).uppercase(Locale.ROOT).padStart(2, '0') }
        liveSignals.filter { it.block == block }.forEach { def ->
            val v = def.extract(rec) ?: return@forEach
            val builtin = pidByKind[def.kind]
            if (builtin != null) {
                ingest(builtin, v)
            } else {
                ingestCustom(def, v)
            }
        }
        // Engine speed is 0.0 until an RPM reading exists.
        scout.observe(block, rec, _state.value.readings[PidKind.RPM]?.value ?: 0.0)
    }

    private suspend fun refreshMercedesIdentity() {
        val vinRaw = runCatching { transport.command("1A88", 3000L) }.getOrNull()
        val vin = vinRaw?.let { MercedesKwp.decodeVin(it) }

        val runs = mutableListOf<String>()
        for (rec in MercedesKwp.ID_RECORDS) {
            val r = runCatching { transport.command(rec, 2000L) }.getOrNull()
            if (r != null) {
                // positive reply to 1A xx starts with 5A xx
                val bytes = MercedesKwp.recordAfter(r, "5A" + rec.substring(2))
                if (bytes != null) {
                    runs += MercedesKwp.asciiRuns(bytes)
                }
            }
        }

        // Trimmed runs are kept only at 3 to 24 characters and deduplicated, so short noise and
        // long junk never reach the passport fields.
        val cleaned = runs.map { it.trim() }.filter { it.length in 3 until 25 }.distinct()
        val partNumber = cleaned.firstOrNull {
            Regex("A?\\d{9,12}").matches(it.replace(" ", "")) || it.replace(" ", "").startsWith("A27")
        }
        val software = cleaned.firstOrNull {
            it.contains("SW", ignoreCase = true) || (Regex(".*\\d{4}.*").matches(it) && it != partNumber)
        }
        val supplier = cleaned.firstOrNull {
            it.contains("BOSCH", ignoreCase = true) ||
                it.contains("SIEMENS", ignoreCase = true) ||
                it.contains("CONTI", ignoreCase = true)
        }

        val passport = EcuPassport(
            vin = vin,
            partNumber = partNumber,
            software = software,
            supplier = supplier,
            extra = cleaned.take(8),
        )
        // A failed VIN read keeps the VIN already in state instead of clearing it.
        _state.value = _state.value.copy(vin = vin ?: _state.value.vin, ecuPassport = passport)
    }

    private suspend fun refreshMercedesDtcs() {
        // A failed or null reply returns early, leaving the previous DTC lists untouched.
        val raw = runCatching { transport.command("1800FF00", 2500L) }.getOrNull() ?: return
        val dtcs = MercedesKwp.decodeDtcs(raw)
        _state.value = _state.value.copy(dtcs = dtcs.map { it.hex }, pendingDtcs = emptyList())
    }

    private suspend fun initAdapter() {
        // reset, echo off, linefeeds off, spaces off, headers off, automatic protocol
        listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0").forEach {
            // A rejected command is ignored so the rest of the setup still runs.
            runCatching { transport.command(it, 3000L) }
            delay(60L)
        }
    }

    /**
     * Warm up the adapter: retry `0100` up to five times until it yields valid
     * response data, pausing between attempts.
     */
    private suspend fun warmup() {
        for (i in 0 until 5) {
            // A thrown error counts as a failed attempt; after five failures warmup returns
            // without signalling.
            val raw = runCatching { transport.command("0100", 5_000) }.getOrNull() ?: ""
            if (mode01Data(raw, "00") != null) return
            delay(300)
        }
    }

    /** Refresh battery voltage (AT RV). */
    private suspend fun refreshVoltage() {
        val v = runCatching { decodeVoltage(transport.command("ATRV")) }.getOrNull()
        // On failure the last known voltage stays.
        if (v != null) _state.value = _state.value.copy(voltage = v)
    }

    /** Pull Mode 01 PID 01 readiness. */
    private suspend fun refreshReadiness() {
        val r = runCatching { decodeReadiness(transport.command("0101")) }.getOrNull()
        if (r != null) _state.value = _state.value.copy(readiness = r)
    }

    /**
     * Live fuel consumption from MAF while the engine runs: per 100 km when moving,
     * per hour otherwise. Cleared when MAF is missing or the engine is idle/off.
     */
    private fun recomputeConsumption() {
        val rpm = get(_state.value.readings, PidKind.RPM)?.value ?: 0.0
        val maf = get(_state.value.readings, PidKind.MAF)?.value
        // A missing RPM counts as 0, so the engine is treated as off.
        if (maf == null || maf <= 0.0 || rpm < 400.0) {
            if (_state.value.consumption != null)
                _state.value = _state.value.copy(consumption = null)
            return
        }
        val speed = get(_state.value.readings, PidKind.SPEED)?.value ?: 0.0
        // Example: MAF 10 → 10 / 14.7 = 0.68 g/s fuel, / 745 × 3600 ≈ 3.29 L/h.
        val lph = (maf / 14.7) / 745.0 * 3600.0   // L/h at lambda 1
        // Per-distance figures are used only above 5, so a near-zero speed never inflates the
        // result; 3.29 L/h at 50 gives 6.6 per 100.
        val text = if (speed > 5) "${format1(lph / speed * 100)} л/100км"
                   else "${format1(lph)} л/год"
        if (_state.value.consumption != text)
            _state.value = _state.value.copy(consumption = text)
    }

    /** Query each support-bitmap page; page i covers PIDs from offset i * 32. */
    private suspend fun discoverSupported(): Set<String> {
        val out = mutableSetOf<String>()
        SUPPORT_QUERIES.forEachIndexed { i, cmd ->
            val raw = runCatching { transport.command(cmd) }.getOrNull() ?: return@forEachIndexed
            // Drops the two-character mode prefix to get the PID the reply echoes.
            val pid = cmd.substring(2)
            val data = mode01Data(raw, pid) ?: return@forEachIndexed
            // Example: page 1 starts at offset 32.
            out += decodeSupportBitmap(data, i * 32)
        }
        return out
    }

    /**
     * Active PIDs ordered by core priority. Without discovered support, falls back
     * to the core priority set; otherwise uses the supported PIDs.
     */
    private fun orderActive(supported: Set<String>): List<ObdPid> {
        if (supported.isEmpty()) {
            return OBD_PIDS.filter { it.kind in corePriority }.sortedBy {
                // Kinds outside the core list get 99 and sort after it, keeping their OBD_PIDS
                // order.
                corePriority.indexOf(it.kind).let { i -> if (i < 0) 99 else i }
            }
        }
        return OBD_PIDS.filter { it.pid in supported }
            .sortedBy { corePriority.indexOf(it.kind).let { i -> if (i < 0) 99 else i } }
    }

    private suspend fun pollOne(pid: ObdPid): Boolean {
        val raw = runCatching { transport.command(pid.request, 1200L) }.getOrNull() ?: return false
        val data = mode01Data(raw, pid.pid) ?: return false
        val decoded = pid.decode(data) ?: return false
        ingest(pid, decoded)
        return true
    }

    private fun ingest(p: ObdPid, rawValue: Double) {
        val value = smoothValue(p.kind, rawValue)
        val win = windows.getOrPut(p.kind) { ArrayDeque() }
        win.addLast(value)
        // This window keeps the latest 48 samples, history keeps 90 and the RPM ring keeps 400.
        while (win.size > WINDOW) win.removeFirst()
        val hist = history.getOrPut(p.kind) { ArrayDeque() }
        hist.addLast(value.toFloat())
        while (hist.size > HISTORY) hist.removeFirst()
        if (p.kind == PidKind.RPM) {
            rpmRing.addLast(value.toFloat()); while (rpmRing.size > RPM_RING) rpmRing.removeFirst()
        }
        extremes[p.kind] = extremes[p.kind]?.let { (mn, mx) ->
            minOf(mn, value.toFloat()) to maxOf(mx, value.toFloat())
        } ?: (value.toFloat() to value.toFloat())

        // When this sample is RPM, the stored reading still holds the previous RPM. This value is
        // used only when no RPM reading exists yet.
        val rpmNow = _state.value.readings[PidKind.RPM]?.value
            ?: if (p.kind == PidKind.RPM) value else 0.0
        val throttleNow = _state.value.readings[PidKind.THROTTLE]?.value ?: 0.0
        val engineRunning = rpmNow > 300
        val settled = sampleClock >= WARMUP_GUARD // 30 warm-up samples

        var anomaly = false
        var anomalyMsg: String? = null

        // Policies run only after warm-up and with RPM above 300. Otherwise no anomaly is raised
        // and streaks keep their values.
        if (settled && engineRunning) when (policyFor(p.kind)) {
            Policy.IDLE_ROUGHNESS -> {
                // Idle means 500 to 1200 rpm with throttle under 6. Leaving idle resets the
                // streak.
                val atIdle = rpmNow in 500.0..1200.0 && throttleNow < 6
                if (atIdle && win.size >= 20) {
                    val arr = win.toDoubleArray()
                    // Robust Z — a sharp spike stands out against the stable rest of the window.
                    val z = robustZ(value, arr)
                    // Absolute-swing gate: a large Z on a nearly flat signal is not roughness
                    // unless the value really swings away from the median.
                    val med = arr.sorted()[arr.size / 2]
                    // For example, median 800 and value 1050 gives a swing of 250, which counts as
                    // real.
                    val realSwing = abs(value - med) > IDLE_SWING_RPM
                    // A non-finite Z never counts as an outlier and resets the streak.
                    if (abs(z) > ANOMALY_Z && realSwing && !z.isInfinite() && !z.isNaN()) {
                        val s = (transientStreak[p.kind] ?: 0) + 1
                        transientStreak[p.kind] = s
                        if (s >= 4) { // require four consecutive outliers
                            anomaly = true
                            anomalyMsg = "Нестабільний холостий — можливий пропуск запалювання"
                        }
                    } else transientStreak[p.kind] = 0
                } else transientStreak[p.kind] = 0
            }
            Policy.FUEL_TRIM -> if (abs(value) >= 20) {
                anomaly = true
                anomalyMsg = "${p.label} ${format1(value)}% — перевір підсос повітря / паливо"
            }
            // Low voltage is checked only above 500 rpm.
            Policy.LOW_VOLTAGE -> if (rpmNow > 500 && value < 11.8) {
                anomaly = true
                anomalyMsg = "Низька напруга ${format1(value)} В — генератор/акумулятор"
            }
            Policy.OVERHEAT_112 -> if (value >= OVERHEAT_COOLANT) {
                anomaly = true
                anomalyMsg = "Перегрів охолодж. ${format1(value)} °C"
            }
            Policy.OVERHEAT_135 -> if (value >= OVERHEAT_OIL) {
                anomaly = true
                anomalyMsg = "Перегрів оливи ${format1(value)} °C"
            }
            Policy.NONE -> Unit
        }

        val reading = LiveReading(
            kind = p.kind, label = p.label, unit = p.unit, value = value,
            min = p.min, max = p.max, anomaly = anomaly, redline = p.redline,
            nearRedline = p.redline != null && value >= p.redline,
        )
        val newReadings = _state.value.readings.toMutableMap()
        newReadings[p.kind.name] = reading
        val newHistory = _state.value.history.toMutableMap()
        newHistory[p.kind] = hist.toList()

        var anomalies = _state.value.anomalies
        var snapshot = _state.value.snapshot

        if (anomaly) {
            val msg = anomalyMsg ?: "${p.label}: ${format1(value)} ${p.unit}"
            // The newest message goes first. distinct keeps the newest copy of a repeated message,
            // and the list is capped at six.
            anomalies = (listOf(msg) + anomalies).distinct().take(6)
            // The anomaly list updates on every anomaly, but a snapshot is built only when the
            // debouncer allows it.
            if (debouncer.shouldFire(sampleClock)) {
                snapshot = assembleSnapshot(p, value)
            }
        }

        _state.value = _state.value.copy(
            readings = newReadings, history = newHistory, anomalies = anomalies, snapshot = snapshot,
        )

        // Consumption depends only on MAF and speed.
        if (p.kind == PidKind.MAF || p.kind == PidKind.SPEED) recomputeConsumption()
    }

    private fun ingestCustom(def: SignalDef, value: Double) {
        val reading = LiveReading(
            kind = def.kind, label = def.displayLabel, unit = def.unit,
            value = value, min = def.min, max = def.max,
            anomaly = false, nearRedline = false,
            id = def.id,
        )
        // Custom signals are keyed by def.id and are never flagged as anomalies.
        _state.value = _state.value.copy(
            readings = _state.value.readings.toMutableMap().apply { put(def.id, reading) },
        )
    }

    private fun assembleSnapshot(p: ObdPid, value: Double): PendingSnapshot {
        // Keyframe from the local buffers: the RPM ring, else this signal's window.
        val buffer: List<Float> = if (rpmRing.isNotEmpty()) rpmRing
        else windows[p.kind]?.map { it.toFloat() } ?: emptyList()
        val samples = buffer.toFloatArray()
        // This estimates the clock index of the oldest buffered sample. For example, clock 500
        // with 400 buffered samples gives base 100, and it is clamped at 0.
        val base = (sampleClock - samples.size).coerceAtLeast(0L)
        val slice = windowSlice(samples, base, sampleClock, 200L, 200L)
        val packed = packWindow(slice)
        // The freeze frame is taken before this sample's reading is stored, so it holds the
        // previous value of this signal.
        val freeze = _state.value.readings.mapValues { it.value.value }
        return PendingSnapshot(
            p.kind.name,
            "${p.label}: ${format1(value)} ${p.unit}",
            base64(packed),
            slice.size,
            freeze,
        )
    }

    private fun String.cleaned(): String = this.replace('\r', ' ').replace('\n', ' ')
        .replace('>', ' ').replace(Regex("\\s+"), " ").trim()

    private companion object {
        const val ANOMALY_Z = 3.5
        const val DEAD_CYCLES_LIMIT = 6
        const val HISTORY = 90
        const val IDLE_SWING_RPM = 220.0
        const val MAX_SESSION_ROWS = 7200
        const val OVERHEAT_COOLANT = 112.0
        const val OVERHEAT_OIL = 135.0
        const val RPM_RING = 400
        const val SESSION_TRIES = 8
        const val WARMUP_GUARD = 30L
        const val WINDOW = 48
    }
}
