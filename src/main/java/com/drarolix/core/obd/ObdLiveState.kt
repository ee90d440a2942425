package com.drarolix.core.obd

/** Snapshot of one live OBD session. */
data class ObdLiveState(
    val connected: Boolean = false,
    val protocol: String? = null,
    val voltage: Double? = null,
    /** Vehicle identification number, when known. */
    val vin: String? = null,
    val readings: Map<String, LiveReading> = emptyMap(),
    /** Recent numeric history per PID. */
    val history: Map<PidKind, List<Float>> = emptyMap(),
    val dtcs: List<String> = emptyList(),
    val pendingDtcs: List<String> = emptyList(),
    /** PID -> freeze frame value. */
    val freezeFrame: Map<PidKind, Double> = emptyMap(),
    val anomalies: List<String> = emptyList(),
    val supportedCount: Int = 0,
    /** Poll rate in Hz. */
    val hz: Double = 0.0,
    val readiness: Readiness? = null,
    val consumption: String? = null,
    /** PID -> (min, max). */
    val extremes: Map<PidKind, Pair<Float, Float>> = emptyMap(),
    val recording: Boolean = false,
    /** Length of the recorded session in seconds. */
    val sessionSeconds: Int = 0,
    val sessionRows: Int = 0,
    /** Pending session snapshot, if any. */
    val snapshot: PendingSnapshot? = null,
    /** Detected mode; "generic" by default. */
    val mode: String = "generic",
    /** ECU passport; null when not available. */
    val ecuPassport: EcuPassport? = null,
    /** Mercedes-specific data blocks. */
    val mercBlocks: List<MercBlock> = emptyList(),
    /** Active signal definitions. */
    val activeSignals: List<SignalDef> = emptyList(),
    /** Candidate signals. */
    val signalCandidates: List<SignalCandidate> = emptyList(),
    val fault: String? = null,
    /** Session warning shown beside the live data, e.g. no diagnostic session. */
    val warning: String? = null,
)

/** Reading of a built-in [kind]; [ObdLiveState.readings] are keyed by the kind's name. */
operator fun Map<String, LiveReading>.get(kind: PidKind): LiveReading? = get(kind.name)

/** Same as `readings[kind]`. */
@JvmName("readingOf")
fun get(readings: Map<String, LiveReading>, kind: PidKind): LiveReading? = readings[kind]
