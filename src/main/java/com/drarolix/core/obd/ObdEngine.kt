package com.drarolix.core.obd

import kotlinx.coroutines.CancellationException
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
        _state.value = _state.value.copy(extraSignals = liveSignals)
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
                pidsFound = supported.size,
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
