package com.drarolix.core.obd

import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Engine for the CAN-Tap adapter. Over a [CanTapLink] it:
 *
 *  * configures the adapter (handshake / bitrate / listen-only / filter),
 *  * live-streams frames and decodes known [SignalDef]s into telemetry,
 *  * [catch][startCatch]es the frame a button press puts on the bus,
 *  * repeat-[tx]s it to perform the click, and keeps those as named [LearnedAction]s,
 *  * runs an [Automation] — a trigger frame prefix → a chain of remembered clicks.
 *
 * No CAN ids are hardcoded for actions: it captures and replays whatever the car produces.
 */
class CanTapEngine(
    private val link: CanTapLink,
    private val signals: List<SignalDef> = CanBroadcast.W211_SIGNALS,
    /** Clicks already known for this car — seeded into state. */
    extraActions: List<LearnedAction> = emptyList(),
    /** Automations loaded from persistence. */
    savedAutomations: List<Automation> = emptyList(),
) {
    /** Invoked when an enabled automation's [Trigger] frame appears
     *  (cooldown and the running-TX check are applied here before invoking it). */
    var onAutomationTrigger: ((Automation) -> Unit)? = null

    private val _state = MutableStateFlow(
        CanTapState(actions = extraActions, automations = savedAutomations),
    )
    val state: StateFlow<CanTapState> = _state.asStateFlow()

    private val pidByKind = OBD_PIDS.associateBy { it.kind }

    /** Distinct CAN IDs seen this session. */
    private val seenIds = HashSet<Int>()
    /** Last payload seen per CAN id (to detect payload changes). */
    private val lastData = HashMap<Int, String>()

    // ---- capture state ----

    /** Per-id set of payloads observed in the Learning window — these are idle, ignore them. */
    private val captureBaseline = HashMap<Int, MutableSet<String>>()

    /** The "id:payload" key of the last candidate frame seen while armed. */
    private var capKey = ""

    /** Gaps (ms) between repeats of [capKey] — the period is estimated from these. */
    private val capGaps = ArrayList<Long>()

    /** When [capKey] was last seen. */
    private var capMark: TimeMark? = null

    // ---- on-device signal scout ----

    /** Passive learner fed from every frame that decodes a known signal. */
    private val scout = SignalScout().apply { markKnown(signals) }

    /** Per-automation last-trigger time, for the trigger cooldown. */
    private val lastTriggered = HashMap<String, TimeMark>()

    // ---- connection / control ----

    /** Open the link, take over incoming lines, and handshake. */
    suspend fun start() {
        // Handlers are registered before open, so lines and disconnects during open are not lost.
        link.onLine(::onLine)
        link.onDisconnect { markDisconnected() }
        if (!link.isOpen) link.open()
        // connected is set before the handshake, so the replies parsed in onLine land on a
        // connected state.
        _state.value = _state.value.copy(connected = true, error = null)
        send("HELLO")
        // Re-sends the stored bitrate, so the adapter follows the engine's state rather than its
        // own default.
        setSpeed(_state.value.speedKbps)
        setStreaming(true)
    }

    suspend fun stop() {
        // A close failure is swallowed. State is not reset here; only the link's onDisconnect
        // callback calls markDisconnected.
        runCatching { link.close() }
    }

    private fun markDisconnected() {
        // After a disconnect the state falls back to listen-only, with nothing streaming,
        // capturing or transmitting.
        _state.value = _state.value.copy(
            connected = false,
            listenOnly = true,
            streaming = false,
            watching = false,
            catchPhase = CatchPhase.Idle,
            txActive = false,
        )
    }

    private suspend fun send(cmd: String) {
        pushLog(out = true, text = cmd)
        link.send(cmd)
    }

    suspend fun hello() = send("HELLO")

    /** Manual command straight to the firmware (e.g. "TX 5A3 0009 20 100"). */
    suspend fun sendRaw(cmd: String) = send(cmd.trim())

    suspend fun setSpeed(kbps: Int) {
        _state.value = _state.value.copy(speedKbps = kbps)
        send("SPEED $kbps")
    }

    suspend fun setListenOnly(on: Boolean) {
        _state.value = _state.value.copy(listenOnly = on)
        send("LISTEN ${if (on) 1 else 0}")
    }

    suspend fun setStreaming(on: Boolean) {
        _state.value = _state.value.copy(streaming = on)
        send("STREAM ${if (on) 1 else 0}")
    }

    suspend fun setWatch(on: Boolean) {
        // Toggling watch always ends any capture phase locally.
        _state.value = _state.value.copy(watching = on, catchPhase = CatchPhase.Idle)
        send("WATCH ${if (on) 1 else 0}")
    }

    /** Mask the live stream to one CAN id (null = show all). */
    suspend fun setFilter(id: Int?) {
        _state.value = _state.value.copy(filterId = id)
        // The id is sent as lowercase hex without padding: 0x5A3 becomes "FILTER 5a3".
        send(if (id == null) "FILTER OFF" else "FILTER ${id.toString(16)}")
    }

    /** Enter the learning phase on the firmware side and clear the candidate list. */
    suspend fun startCatch() {
        _state.value = _state.value.copy(
            watching = false,
            catchPhase = CatchPhase.Learning,
            candidates = emptyList(),
            error = null,
        )
        send("CATCH")
    }

    /**
     * Phase 1 — LEARN THE BUS IDLE. Clears the capture state, turns the filter off and the stream
     * on, and starts learning. Payloads seen while learning form the baseline that is later
     * excluded from the candidates. Call this BEFORE pressing the button.
     */
    suspend fun beginCapture() {
        // Clears the old baseline and period history so a previous capture cannot hide or skew new
        // candidates.
        captureBaseline.clear()
        capGaps.clear()
        capKey = ""
        capMark = null
        _state.value = _state.value.copy(
            streaming = true,
            watching = false,
            catchPhase = CatchPhase.Learning,
            candidates = emptyList(),
            measuredGapMs = null,
            error = null,
        )
        send("FILTER OFF")
        send("STREAM 1")
        send("CATCH")
    }

    /** Wrap up capture. Leaves the stream/telemetry running. */
    suspend fun endCapture() {
        _state.value = _state.value.copy(catchPhase = CatchPhase.Idle)
    }

    /** Stop streaming. */
    suspend fun pauseStream() {
        _state.value = _state.value.copy(streaming = false)
        send("STREAM 0")
    }

    suspend fun stopCatch() {
        _state.value = _state.value.copy(catchPhase = CatchPhase.Idle)
        send("CATCH 0")
    }

    /**
     * Phase 2 — PRESS THE BUTTON. Switches a learning capture to armed locally, so new frames
     * outside the baseline are collected as candidates.
     */
    fun localArm() {
        // Only moves forward from Learning. In any other phase this does nothing.
        if (_state.value.catchPhase == CatchPhase.Learning) {
            _state.value = _state.value.copy(catchPhase = CatchPhase.Armed, statusMessage = "Тисни кнопку")
        }
    }

    /** Start a repeating PLAY of [canId]: [count] times, [gapMs] apart. */
    suspend fun play(canId: Int, count: Int = 20, gapMs: Int = 100) {
        // State is updated before the command goes out. txActive stays true until "TX done",
        // bus-off, TXSTOP or a disconnect.
        _state.value = _state.value.copy(listenOnly = false, txActive = true)
        send("PLAY ${canId.toString(16)} $count $gapMs")
    }

    suspend fun tx(canId: Int, dataHex: String, count: Int = 20, gapMs: Int = 100) {
        _state.value = _state.value.copy(listenOnly = false, txActive = true)
        send("TX ${canId.toString(16)} $dataHex $count $gapMs")
    }

    /** Perform a learned action (repeat-TX its payload). */
    suspend fun trigger(action: LearnedAction) {
        tx(action.canId, action.dataHex, action.replay.effectiveCount, action.replay.effectiveGap)
    }

    suspend fun stopTx() {
        // TXSTOP is sent before txActive is cleared. If send throws, the flag stays set.
        send("TXSTOP")
        _state.value = _state.value.copy(txActive = false)
    }

    /**
     * Start a press-and-hold: repeat the learned ON payload for a long burst (600 frames).
     * Released explicitly by [holdStop].
     */
    suspend fun holdStart(action: LearnedAction) {
        // 600 frames at a 100 ms gap hold for at most about 60 s, unless holdStop comes first.
        tx(action.canId, action.dataHex, count = 600, gapMs = action.replay.effectiveGap)
    }

    /** Release a [holdStart]: stop the burst, then push the learned OFF payload (if saved). */
    suspend fun holdStop(action: LearnedAction) {
        // The burst is stopped first, so the OFF payload does not interleave with remaining ON
        // frames. OFF goes out 3 times.
        stopTx()
        if (action.offHex.isNotBlank()) {
            tx(action.canId, action.offHex, count = 3, gapMs = action.replay.effectiveGap)
        }
    }

    /** Replace one learned action in state (matched by slug). */
    fun updateAction(updated: LearnedAction) {
        // An unknown slug leaves the list unchanged.
        _state.value = _state.value.copy(
            actions = _state.value.actions.map { if (it.slug == updated.slug) updated else it },
        )
    }

    /**
     * Run a multi-step "scene": each step transmits either a raw frame or a remembered button's
     * payload with the step's own repeat count and gap.
     */
    suspend fun runScene(a: Automation) {
        for (step in a.steps) {
            // Wait BEFORE this step, for remembered and raw steps alike.
            if (step.preDelayMs > 0) delay(step.preDelayMs.toLong())
            if (step.isRaw()) {
                // A raw step without rawId throws here and ends the scene.
                tx(step.rawId!!, step.rawHex, step.count, step.gapMs)
                continue
            }
            // Steps whose button is no longer known are skipped.
            val btn = _state.value.actions.firstOrNull { it.slug == step.buttonSlug } ?: continue
            tx(btn.canId, btn.dataHex, count = step.count, gapMs = step.gapMs)
        }
    }

    /** Name a captured press — replaces any with the same name/slug. */
    fun saveAction(a: LearnedAction) {
        // Replaces any entry with the same slug or the same name. The new entry goes to the end of
        // the list.
        val list = _state.value.actions.filterNot { it.slug == a.slug || it.name == a.name } + a
        _state.value = _state.value.copy(
            actions = list,
            statusMessage = "Записано: ${a.name}",
        )
    }

    fun deleteAction(slug: String) {
        _state.value = _state.value.copy(actions = _state.value.actions.filter { it.slug != slug })
    }

    /** Create or replace an [Automation] (matched by id). */
    fun saveAutomation(a: Automation) {
        // A replaced automation moves to the end of the list.
        val list = _state.value.automations.filterNot { it.id == a.id } + a
        _state.value = _state.value.copy(automations = list)
    }

    fun deleteAutomation(id: String) {
        _state.value = _state.value.copy(automations = _state.value.automations.filter { it.id != id })
    }

    // ---- line parsing (firmware → engine) ----

    internal fun onLine(raw: String) {
        val line = raw.trim()
        if (line.isEmpty()) return
        pushLog(out = false, text = line)
        val sp = line.indexOf(' ')
        val verb = if (sp < 0) line else line.substring(0, sp)
        val rest = if (sp < 0) "" else line.substring(sp + 1)
        when (verb) {
            "T" -> onFrame(rest)                                          // live frame
            "OK" -> onOk(rest)
            "ERR" -> _state.value = _state.value.copy(error = rest)      // firmware error
            "NEW" -> onNew(rest)
            "INFO" -> onInfo(rest)
            else -> Unit
        }
    }

    private fun onOk(rest: String) {
        when (rest.substringBefore(' ')) {
            "LISTEN" -> _state.value = _state.value.copy(listenOnly = rest.endsWith("1"))
            "TX", "PLAY" -> _state.value = _state.value.copy(listenOnly = false, busOff = false)
            else -> Unit
        }
    }

    private fun onInfo(rest: String) {
        when {
            rest.startsWith("DraroLix CAN-Tap") -> parseHello(rest)
            rest.startsWith("ARMED") -> _state.value = _state.value.copy(catchPhase = CatchPhase.Armed, statusMessage = "Тисни кнопку")
            rest.startsWith("TX done") -> parseTxDone(rest)
            "bus-off" in rest -> _state.value = _state.value.copy(
                txActive = false,
                busOff = true,
                statusMessage = "Шина впала (bus-off) — трансивер не втримав. Плата відновилась.",
            )
            else -> _state.value = _state.value.copy(statusMessage = rest)
        }
    }

    private fun parseHello(s: String) {
        val ver = Regex("v(\\d+)").find(s)?.groupValues?.get(1)
        val backend = Regex("\\[(.*?)]").find(s)?.groupValues?.get(1)
        val kbps = Regex("@(\\d+)k").find(s)?.groupValues?.get(1)?.toIntOrNull()
        // The word "active" anywhere forces listenOnly false. Otherwise the flag is kept unless
        // the banner says "listen-only".
        val listenOnly = "active" !in s && ("listen-only" in s || _state.value.listenOnly)
        _state.value = _state.value.copy(
            fwVersion = ver?.let { "v$it" } ?: _state.value.fwVersion,
            backend = backend ?: _state.value.backend,
            speedKbps = kbps ?: _state.value.speedKbps,
            listenOnly = listenOnly,
        )
    }

    private fun parseTxDone(s: String) {
        // A missing count reads as 0. txActive is cleared either way.
        val ok = Regex("(\\d+) ok").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val fail = Regex("(\\d+) fail").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        _state.value = _state.value.copy(txActive = false, txResult = TxResult(ok, fail))
    }

    /** Firmware reported a new frame during a capture — collect it, dedup. */
    private fun onNew(rest: String) {
        // Any NEW outside Idle also switches the phase to Armed, even from Learning.
        if (_state.value.catchPhase == CatchPhase.Idle) return // ignore stragglers
        val parts = rest.split(' ')
        // NEW needs a hex id and a payload. Anything shorter is ignored.
        val id = parts.getOrNull(0)?.toIntOrNull(16) ?: return
        val data = parts.getOrNull(1)?.uppercase() ?: return
        // The count field looks like "x12". If it is missing or unreadable, it counts as 1.
        val count = parts.getOrNull(2)?.removePrefix("x")?.toIntOrNull() ?: 1
        val existing = _state.value.candidates
        val at = existing.indexOfFirst { it.canId == id && it.dataHex == data }
        val merged = if (at >= 0) {
            // Repeated NEW reports for the same frame keep the highest count instead of adding
            // them, so the firmware's count is not inflated.
            existing.mapIndexed { i, c -> if (i == at) c.copy(count = maxOf(c.count, count)) else c }
        } else {
            existing + NewCandidate(id, data, count)
        }
        // Show the strongest few, most frequent first.
        _state.value = _state.value.copy(
            catchPhase = CatchPhase.Armed,
            candidates = merged.sortedByDescending { it.count }.take(8),
        )
    }

    /** A live frame: feed telemetry (known ids) AND collect capture candidates. */
    private fun onFrame(body: String) {
        val sp = body.indexOf(' ')
        if (sp < 0) return
        val id = body.substring(0, sp).trim().toIntOrNull(16) ?: return
        val dataHex = body.substring(sp + 1).trim().uppercase()
        // Pairs that are not hex are dropped, so data can be shorter than dataHex suggests.
        val data = dataHex.chunked(2).mapNotNull { it.toIntOrNull(16) }.toIntArray()

        // Button-press capture.
        when (_state.value.catchPhase) {
            CatchPhase.Learning -> captureBaseline.getOrPut(id) { HashSet() }.add(dataHex)
            CatchPhase.Armed -> {
                val baseline = captureBaseline[id]
                // An id with more than 12 distinct baseline payloads is ignored completely while
                // armed, even for payloads it never showed while learning.
                val loudId = baseline != null && baseline.size > 12 // cycles a sensor, ≠ one button
                // An all-zero payload is never taken as a candidate.
                val isIdle = dataHex.all { it == '0' }
                val inIdle = baseline != null && dataHex in baseline
                if (!loudId && !isIdle && !inIdle) {
                    val key = "$id:$dataHex"
                    val now = TimeSource.Monotonic.markNow()

                    // Estimate the repeat period of this payload from the median gap.
                    var period = _state.value.measuredGapMs
                    if (key == capKey) {
                        capMark?.let { mark ->
                            val ms = mark.elapsedNow().inWholeMilliseconds
                            // Only gaps of 5..1500 ms count. A gap outside that range is dropped,
                            // but capMark still moves to this sighting.
                            if (ms in 5..1500) capGaps.add(ms)
                        }
                        if (capGaps.size >= 4) {
                            // Median of the collected gaps, clamped to 15..200 ms. Gaps 98, 100,
                            // 102, 300 sort to index 2, giving 102.
                            period = capGaps.sorted()[capGaps.size / 2].toInt().coerceIn(15, 200)
                        }
                    } else {
                        // A different candidate payload restarts the gap history. Two payloads
                        // that alternate never collect the 4 gaps needed for a period.
                        capKey = key
                        capGaps.clear()
                    }
                    capMark = now

                    val existing = _state.value.candidates
                    val at = existing.indexOfFirst { it.canId == id && it.dataHex == dataHex }
                    val merged = if (at >= 0) {
                        // Live frames add one per sighting, unlike NEW, which takes the firmware's
                        // count.
                        existing.mapIndexed { i, c -> if (i == at) c.copy(count = c.count + 1) else c }
                    } else {
                        existing + NewCandidate(id, dataHex, 1)
                    }
                    _state.value = _state.value.copy(
                        candidates = merged.sortedByDescending { it.count }.take(8),
                        measuredGapMs = period,
                    )
                }
            }
            CatchPhase.Idle -> Unit
        }
        // Must run before the automation check, which relies on isDiscovery and prevHex from this
        // frame.
        val isDiscovery = seenIds.add(id)
        val prevHex = lastData.put(id, dataHex)

        // Keep the bounded recent-frame list (newest first, one row per id).
        val frames = ArrayList<CanFrame>(_state.value.recentFrames.size + 1)
        frames.add(CanFrame(id, dataHex))
        _state.value.recentFrames.forEach { if (it.canId != id && frames.size < MAX_FRAMES) frames.add(it) }

        var readings = _state.value.readings
        // Decode every signal this frame carries.
        val decoded = signals.filter { it.canId == id }.mapNotNull { s -> s.extract(data)?.let { s to it } }
        if (decoded.isNotEmpty()) {
            val m = readings.toMutableMap()
            // Starts from the last RPM reading and is replaced if this same frame carries RPM. The
            // scout always gets the newest RPM known.
            var scoutRpm = m[PidKind.RPM]?.value ?: 0.0
            decoded.forEach { (s, v) ->
                val pid = pidByKind[s.kind]
                m[s.kind] = LiveReading(
                    kind = s.kind,
                    label = s.label.ifBlank { pid?.label ?: s.kind.name },
                    unit = s.unit.ifBlank { pid?.unit ?: "" },
                    value = v,
                    min = pid?.min ?: 0.0,
                    max = pid?.max ?: 100.0,
                    anomaly = false,
                    redline = pid?.redline,
                    nearRedline = pid?.redline?.let { v >= it } ?: false,
                )
                if (s.kind == PidKind.RPM) scoutRpm = v
            }
            readings = m
            // The scout key is lowercase hex without padding: id 0x1A0 gives "CAN1a0".
            scout.observe("CAN${id.toString(16)}", data, scoutRpm)
        }

        _state.value = _state.value.copy(
            readings = readings,
            recentFrames = frames,
            frameCount = _state.value.frameCount + 1,
            distinctIds = seenIds.size,
        )

        // Fire automations whose trigger frame just appeared (new id or payload change).
        if (isDiscovery || prevHex != dataHex) fireMatchingAutomations(id, dataHex)
    }

    private fun fireMatchingAutomations(id: Int, dataHex: String) {
        val cb = onAutomationTrigger ?: return
        // Nothing fires while a TX is marked active. Triggers missed during that time are not
        // queued.
        if (_state.value.txActive) return // don't chain into a running TX
        for (a in _state.value.automations) {
            if (!a.enabled) continue
            val t = a.trigger
            // dataHex is already uppercase, so the prefix is uppercased to match it.
            if (t is Trigger.FrameMatch && t.canId == id && dataHex.startsWith(t.prefix.uppercase())) {
                val last = lastTriggered[a.id]
                if (last != null && last.elapsedNow().inWholeMilliseconds < TRIGGER_COOLDOWN_MS) continue
                // The cooldown mark is set before the callback, so a callback that throws still
                // starts the 6 s cooldown.
                lastTriggered[a.id] = TimeSource.Monotonic.markNow()
                cb(a)
            }
        }
    }

    private fun pushLog(out: Boolean, text: String) {
        val log = _state.value.log
        // Keep only the newest MAX_LOG lines.
        val next = if (log.size >= MAX_LOG) log.subList(log.size - MAX_LOG + 1, log.size) + LogLine(out, text)
                   else log + LogLine(out, text)
        _state.value = _state.value.copy(log = next)
    }

    /** Passive scout candidates from the live stream so far. */
    fun candidates(): List<SignalCandidate> = scout.candidates().take(6)

    /**
     * Feed preview lines through the same parser as the live transport, without hardware.
     * Forces connected so state updates apply.
     */
    fun feedPreview(lines: List<String>) {
        // Without connected = true, preview state would look disconnected.
        _state.value = _state.value.copy(connected = true)
        lines.forEach(::onLine)
    }

    private companion object {
        const val MAX_LOG = 400
        const val MAX_FRAMES = 80
        const val TRIGGER_COOLDOWN_MS = 6_000L // min gap between auto-runs of one automation
    }
}
