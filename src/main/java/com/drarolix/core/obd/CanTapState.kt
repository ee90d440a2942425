package com.drarolix.core.obd

/**
 * Defaults describe a disconnected tap in listen-only mode at 83 kbps with nothing read yet.
 * winningCandidate is recomputed on every read. It is null when candidates is empty, and on equal
 * counts maxByOrNull returns the first one in the list.
 */
data class CanTapState(
    val connected: Boolean = false,
    val speedKbps: Int = 83,
    /** Режим только прослушивания. */
    val listenOnly: Boolean = true,
    val streaming: Boolean = false,
    val watching: Boolean = false,
    val filterId: Int? = null,

    val readings: Map<PidKind, LiveReading> = emptyMap(),
    /** последние кадры. */
    val recentFrames: List<CanFrame> = emptyList(),
    val frameCount: Long = 0,
    /** число различных CAN ID. */
    val distinctIds: Int = 0,

    /** сохранённые действия. */
    val actions: List<LearnedAction> = emptyList(),
    /** сохранённые правила автоматизации. */
    val automations: List<Automation> = emptyList(),
    /** фаза поиска нового кадра. */
    val catchPhase: CatchPhase = CatchPhase.Idle,
    val candidates: List<NewCandidate> = emptyList(),
    /** измеренный интервал между кадрами, мс. */
    val measuredGapMs: Int? = null,
    val backend: String? = null,
    val fwVersion: String? = null,
    /** идёт ли передача (TX). */
    val txActive: Boolean = false,
    /** результат последней передачи. */
    val txResult: TxResult? = null,
    val busOff: Boolean = false,
    val statusMessage: String? = null,
    val error: String? = null,
    val log: List<LogLine> = emptyList(),
) {
    /** кандидат с наибольшим count. */
    val winningCandidate: NewCandidate? get() = candidates.maxByOrNull { it.count }
}
