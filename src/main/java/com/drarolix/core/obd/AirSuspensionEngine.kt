package com.drarolix.core.obd

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.math.abs

/**
 * Air suspension engine: drives the AIR / REQ command lines over a [CanTapLink] and
 * publishes its progress as [State].
 */
class AirSuspensionEngine(private val link: CanTapLink) {

    /** Which corners a press-and-hold drives. */
    enum class Axis(val code: String) { ALL("ALL"), FRONT("F"), REAR("R") }

    data class State(
        val connected: Boolean = false,
        val session: Boolean = false,
        val backup: Offset? = null,
        val height: Offset? = null,
        val busy: String? = null,
        val level: Int = 0,
        /** true/false/null; null = unknown. */
        val calibrated: Boolean? = null,
        val fwVersion: String? = null,
        val info: String? = null,
        val error: String? = null,
        val diag: AirDiag.Snapshot? = null,
        val faults: List<N51Dtc.Fault>? = null,
    )

    /** Wheel triple in mm: front left, front right, rear. */
    data class Offset(val fl: Int, val fr: Int, val rear: Int) {
        override fun toString() = "$fl / $fr / $rear"
    }

    // ---- запит/відповідь ----------------------------------------------------------------------
    private class Awaiter(val re: Regex, val def: CompletableDeferred<String?>) {
        var matched: String? = null
    }
    private var holdJob: Job? = null
    private var keepAliveJob: Job? = null
    private var pending: Awaiter? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed pulse loop from cancelling the scope, so later holds and
     * endHold's STOP can still launch.
     */
    private val holdScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private companion object {
        const val HOLD_CADENCE_MS = 650L
        const val MAX_FRONT_SKEW_MM = 15
        const val MAX_LEVEL_MM = 40
        const val MAX_OFFSET_MM = 25
        const val PULSE_MS = 600   // per-pulse duration
        const val LEVEL_MIN = -100; const val LEVEL_MAX = 40
        const val HOLD_PULSE_MS = 650L  // re-issue cadence while a button is held

        // ---- розпізнавалка ----------------------------------------------------------------------
        private val HELLO_RE = Regex("INFO|Diag", RegexOption.IGNORE_CASE)
        private val CAP_RE = Regex("AIR\\s+SESSION|valve control", RegexOption.IGNORE_CASE)
        private val VER_RE = Regex("v(\\d+)")
        private val ARM_RE = Regex("(OK|ERR)\\s+ARM", RegexOption.IGNORE_CASE)
        private val DISARM_RE = Regex("DISARM", RegexOption.IGNORE_CASE)
        private val SESSION_RE = Regex("SESSION", RegexOption.IGNORE_CASE)
        private val SESSION_OK_RE = Regex("50\\s*92|OK\\s*5092", RegexOption.IGNORE_CASE)
        private val SESSION_RETRY_RE = Regex("nrc\\s*21|timeout|no answer", RegexOption.IGNORE_CASE)
        private val OFFSET_RE = Regex("OFFSET \\(mm\\)", RegexOption.IGNORE_CASE)
        private val HEIGHT_RE = Regex("HEIGHT \\(mm\\)", RegexOption.IGNORE_CASE)
        private val WRITE_RE = Regex("RX\\s*78D|7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val WRITE_OK_RE = Regex("7B\\s*01|SET OK", RegexOption.IGNORE_CASE)
        private val TRIPLE_RE = Regex("VAL=(-?\\d+)\\s+VAR=(-?\\d+)\\s+HA=(-?\\d+)")
        private val CAL_RE = Regex("AIR CAL", RegexOption.IGNORE_CASE)
        // This also matches inside "UNCAL OK", so that reply satisfies it too.
        private val CAL_OK_RE = Regex("CAL OK", RegexOption.IGNORE_CASE)
        private val UNCAL_RE = Regex("UNCAL", RegexOption.IGNORE_CASE)
        private val UNCAL_OK_RE = Regex("UNCAL OK", RegexOption.IGNORE_CASE)
        private val CALSTATE_RE = Regex("CALSTATE", RegexOption.IGNORE_CASE)
        private val CALSTATE_BITS_RE = Regex("msb=([01])\\s+lsb=([01])")
        // The lookahead keeps "AIR DTCCLEAR" from matching here.
        private val DTC_RE = Regex("AIR DTC(?!CLEAR)", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_RE = Regex("AIR DTCCLEAR", RegexOption.IGNORE_CASE)
        private val DTCCLEAR_OK_RE = Regex("DTCCLEAR OK", RegexOption.IGNORE_CASE)
        private val DIAG_STATUS_RE = Regex("AIR STATUS", RegexOption.IGNORE_CASE)
        private val DIAG_VALVES_RE = Regex("AIR VALVES", RegexOption.IGNORE_CASE)
        private val HEIGHT_ANY_RE = Regex("AIR HEIGHT", RegexOption.IGNORE_CASE)
    }

    suspend fun start() {
        // Handlers are registered before open() so lines arriving right after the link opens
        // already reach recv.
        link.onLine { recv(it) }
        link.onDisconnect { markDisconnected() }
        if (!link.isOpen) link.open()
        val hello = request("HELLO", HELLO_RE, 2_500)
        // A missing reply within 2.5 s still counts as connected; only a reply without the AIR
        // capability markers is rejected.
        if (hello == null || CAP_RE.containsMatchIn(hello)) {
            // The version keeps its "v" prefix, e.g. "v12"; with no reply or no match the previous
            // fwVersion stays.
            _state.update { it.copy(connected = true, fwVersion = hello?.let { h -> VER_RE.find(h)?.value } ?: it.fwVersion, info = null) }
        } else {
            // The link is closed before throwing; runCatching keeps a close failure from replacing
            // this error.
            runCatching { link.close() }
            error("Плата без AIR-керування підвіскою — це не той Diag. Онови прошивку.")
        }
    }

    suspend fun stopLink() {
        holdJob?.cancel(); holdJob = null
        keepAliveJob?.cancel(); keepAliveJob = null
        runCatching { link.close() }
        // After this, any job later launched in holdScope is cancelled at once.
        holdScope.cancel()
    }

    /**
     * Arms the bus and opens an AIR SESSION, trying up to 5 times. Once the session
     * is confirmed (50 92), reads the offset backup, height and calibration state
     * and starts the keep-alive. The busy label is cleared on every exit.
     */
    suspend fun openSession() {
        // A call made while another operation is busy returns without touching state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Відкриваю сесію", error = null) }
        try {
            val arm = request("ARM", ARM_RE, 2500)
            // Null means no ARM reply within 2500 ms; this path returns without sending a disarm.
            if (arm == null || arm.contains("ERR", true)) {
                _state.update { it.copy(error = "Не вдалось активувати шину (ARM) — перевір з'єднання") }
                return
            }
            var opened = false
            for (attempt in 0 until 5) {
                val line = request("AIR SESSION", SESSION_RE, 3500)
                // A silent attempt still counts toward the five.
                if (line == null) {
                    delay(300)
                    continue
                }
                when {
                    // This is tested before the retry pattern, so a reply matching both counts as
                    // opened.
                    SESSION_OK_RE.containsMatchIn(line) -> { opened = true; break }
                    SESSION_RETRY_RE.containsMatchIn(line) -> {
                        delay(350)
                    }
                    else -> {
                        // Any unrecognised reply is final: disarm and stop retrying.
                        _state.update { it.copy(error = "Сесія відхилена: $line") }
                        disarmQuietly()
                        return
                    }
                }
            }
            if (!opened) {
                _state.update { it.copy(error = "Модуль зайнятий — спробуй ще") }
                disarmQuietly()
                return
            }
            // A null offset or calibration keeps the previous value, and the message flags the
            // missing backup.
            val off = readOffsetInternal()
            val h = readHeightInternal()
            val cal = readCalStateInternal()
            _state.update { s ->
                s.copy(
                    session = true,
                    backup = off ?: s.backup,
                    height = h,
                    level = 0,
                    calibrated = cal ?: s.calibrated,
                    info = if (off != null) "Сесія · бекап ${off} мм" else "Сесія відкрита · БЕКАП НЕ ЗЧИТАНО",
                )
            }
            startKeepAlive()
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

    /**
     * Прочитать Offset. Если бэкапа ещё нет — сохранить текущее значение
     * как базовое.
     */
    suspend fun refreshBackup() {
        // Another operation is running; this call returns without touching state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зчитую бекап", error = null) }
        try {
            val off = readOffsetInternal()
            if (off == null) {
                _state.update { it.copy(error = "Offset не прочитано") }
                return
            }
            _state.update {
                // Only the first successful read becomes the backup; later reads leave it
                // unchanged.
                if (it.backup == null) it.copy(backup = off, info = "Бекап $off мм")
                else it.copy(info = "Бекап уже збережено: ${it.backup} мм")
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so busy never stays
            // set and blocks later calls.
            _state.update { it.copy(busy = null) }
        }
    }

    private suspend fun readOffsetInternal(): Offset? {
        val line = request("AIR OFFSET", OFFSET_RE, 3500) ?: return null
        return parseTriple(line)
    }

    suspend fun refreshHeight() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зчитую висоту", error = null) }
        try {
            val h = readHeightInternal()
            if (h == null) {
                _state.update { it.copy(error = "Висоту не прочитано") }
                return
            }
            _state.update { it.copy(height = h) }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

    private suspend fun readHeightInternal(): Offset? {
        val line = request("AIR HEIGHT", HEIGHT_RE, 3500) ?: return null
        return parseTriple(line)
    }

    private fun parseTriple(line: String): Offset? {
        // Example: "VAL=-12 VAR=3 HA=7" gives fl -12, fr 3, rear 7; no match gives null.
        // Matching is case-sensitive, unlike the header patterns.
        val m = TRIPLE_RE.find(line) ?: return null
        return Offset(
            fl = m.groupValues[1].toInt(),
            fr = m.groupValues[2].toInt(),
            rear = m.groupValues[3].toInt(),
        )
    }
    // ── Safety: press-and-hold movement ────────────────────────────────────
    /**
     * Begin a press-and-hold move in [down] (true = lower) on [axis]. Motion is a burst of short
     * relay pulses re-issued every 650 ms for as long as the hold continues. It STOPS the moment
     * [endHold] is called, which cancels the job and sends a final `AIR STOP`. There is no timed
     * autonomous movement: the loop only runs while the hold lasts.
     */
    fun startHold(down: Boolean, axis: Axis) {
        // Cancelling any earlier hold first means two pulse loops never drive the relays at once,
        // even when the refusal below returns early.
        holdJob?.cancel()
        val s = _state.value
        if (!s.session || s.backup == null) return      // refuse blind moves: no session / no backup
        holdJob = holdScope.launch {
            while (isActive) {
                pulseOnce(down, axis)
                delay(HOLD_PULSE_MS)
            }
        }
    }

    /** End the current hold: cancel the pulse loop, then send `AIR STOP` and re-read the height. */
    fun endHold() {
        holdJob?.cancel()
        holdJob = null
        holdScope.launch {
            // A failed STOP is swallowed so the height re-read still runs.
            runCatching { send("AIR STOP") }
            if (_state.value.busy == null) {            // don't interleave over another operation
                runCatching { readHeightInternal()?.let { h -> _state.update { it.copy(height = h) } } }
            }
        }
    }

    private suspend fun pulseOnce(down: Boolean, axis: Axis) {
        // Checked on every pulse: if the session ends mid-hold, the loop keeps ticking but sends
        // nothing.
        if (!_state.value.session) return
        // 600 ms pulses on a 650 ms cadence leave about 50 ms between pulses. The level is
        // clamped, so 38 going up gives 40, not 44.
        send("AIR ${if (down) "DOWN" else "UP"} ${axis.code} $PULSE_MS")
        // Optimistic display only — the measured height is read when the hold is released.
        _state.update { it.copy(level = (it.level + if (down) -6 else 6).coerceIn(LEVEL_MIN, LEVEL_MAX)) }
    }

    /** Stop: cancels any hold and sends `AIR STOP`. */
    suspend fun stop() {
        holdJob?.cancel()
        holdJob = null
        send("AIR STOP")
    }

    /**
     * Возврат в завод: `AIR STOP` → запись бекапа → `DISARM`.
     * Без бекапа или при отказе записи сессия остаётся открытой, в state пишется ошибка.
     */
    suspend fun toFactory() {
        // While another routine holds busy, this call does nothing.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Повертаю в завод", error = null) }
        try {
            holdJob?.cancel(); holdJob = null
            send("AIR STOP")
            val backup = _state.value.backup
            if (backup == null) {
                _state.update { it.copy(error = "Бекап не зчитано — стік НЕ відновлено. Не роз'єднуй, натисни «Бекап».") }
                // Returning here skips DISARM and leaves keep-alive running, so the session stays
                // open and the user can retry; the finally block still clears busy.
                return
            } else if (!writeOffsetInternal(backup)) {
                _state.update { it.copy(error = "Відновлення стоку відхилено — авто НЕ в заводі, спробуй ще") }
                return
            }
            request("DISARM", DISARM_RE, 2500L)
            // Keep-alive stops only after DISARM is answered; if the request throws, the session
            // stays marked active with keep-alive running.
            keepAliveJob?.cancel(); keepAliveJob = null
            _state.update { it.copy(session = false, info = "Повернуто в завод — авто підрівнюється") }
        } finally { _state.update { it.copy(busy = null) } }
    }

    /** Закрытие сессии без записи бекапа: `AIR STOP` → `DISARM`. */
    suspend fun closeSession() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Закриваю", error = null) }
        try {
            holdJob?.cancel(); holdJob = null
            send("AIR STOP")
            request("DISARM", DISARM_RE, 2500L)
            keepAliveJob?.cancel(); keepAliveJob = null
            _state.update { it.copy(session = false, info = "Сесію закрито") }
        } finally { _state.update { it.copy(busy = null) } }
    }

    suspend fun captureOffset(): Offset? {
        // Returns null when busy, the same as a failed read.
        if (_state.value.busy != null) return null
        _state.update { it.copy(busy = "Зчитую") }
        return try { readOffsetInternal() } finally { _state.update { it.copy(busy = null) } }
    }
    /** Applies a height preset after checking that a backup exists and the offsets are sane. */
    suspend fun applyOffset(o: Offset) {
        // Ignore the request while another operation is running
        if (_state.value.busy != null) return
        // busy is set just before the try, so the finally always clears it. Any earlier error is
        // dropped here too.
        _state.update { it.copy(busy = "Пресет", error = null) }
        try {
            if (_state.value.backup == null) {
                _state.update {
                    it.copy(error = "Спершу зніми бекап — без нього пресет не застосувати")
                }
            } else if (listOf(o.fl, o.fr, o.rear).any { it !in -MAX_OFFSET_MM..MAX_OFFSET_MM }) {
                _state.update { it.copy(error = "Пресет поза межами ±25 мм") }
            } else if (abs(o.fl - o.fr) <= MAX_FRONT_SKEW_MM) {
                if (!writeOffsetInternal(o)) {
                    _state.update { it.copy(error = "Запис пресету відхилено") }
                }
            } else {
                // Reached when front-left and front-right differ by more than 15 mm, e.g. fl = 10
                // and fr = -6 give 16. The ±25 range check runs first.
                _state.update { it.copy(error = "Перекіс переду > 15 мм") }
            }
        } finally {
            // Runs even when a step throws or the coroutine is cancelled, so busy is never left
            // set.
            _state.update { it.copy(busy = null) }
        }
    }

    /** Reads status, valve and height frames and publishes the decoded diagnostics. */
    suspend fun refreshDiagnostics() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Читаю діагностику", error = null) }
        try {
            // The three requests run one after another, not in parallel.
            val status = request("AIR STATUS", DIAG_STATUS_RE, 3500L)?.let { AirDiag.payload(it, 3) }
            val valves = request("AIR VALVES", DIAG_VALVES_RE, 3500L)?.let { AirDiag.payload(it, 5) }
            val heightRaw = request("AIR HEIGHT", HEIGHT_ANY_RE, 3500L)
            val heightBytes = heightRaw?.let { AirDiag.payload(it, 2) }
            // Only a total failure is reported; if any one frame arrives, decode still runs with
            // the missing parts passed as null.
            if (status == null && valves == null && heightBytes == null) {
                _state.update { it.copy(error = "Діагностику не прочитано") }
            } else {
                val snap = AirDiag.decode(status, valves, heightBytes)
                _state.update { st ->
                    // Keep the previous height when the height frame is missing or unparsable
                    val offset = heightRaw?.let { parseTriple(it) } ?: st.height
                    st.copy(height = offset, diag = snap)
                }
            }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }
    /**
     * Reads the fault memory with `AIR DTC`. A reply whose first byte is 0x58 is parsed
     * into the fault list; otherwise an error text is stored. Does nothing while busy.
     */
    suspend fun refreshFaults() {
        // A non-null busy means another operation is running; the call returns without changing
        // state.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Читаю помилки", error = null) }
        try {
            val line = request("AIR DTC", DTC_RE, 4000L)
            if (line == null) {
                _state.update { it.copy(error = "Помилки не прочитано") }
                return
            }
            val bytes = AirDiag.rawBytes(line)
            // getOrNull keeps an empty byte array from throwing; a null, empty or non-0x58 reply
            // is treated as no answer.
            if (bytes == null || bytes.getOrNull(0)?.toInt() != 0x58) {
                _state.update { it.copy(error = "Модуль не відповів на запит помилок") }
                return
            }
            val faults = N51Dtc.parseFaults(bytes)
            _state.update {
                it.copy(
                    faults = faults,
                    info = if (faults.isEmpty()) "Помилок нема" else "Помилок: ${faults.size}",
                    error = null,
                )
            }
        } finally {
            // Runs on every path, including the early returns and exceptions, so busy never stays
            // set.
            _state.update { it.copy(busy = null) }
        }
    }

    /**
     * Clears the fault memory with `AIR DTCCLEAR`. Only a reply containing `DTCCLEAR OK`
     * empties the fault list; any other reply stores an error text. Does nothing while busy.
     */
    suspend fun clearFaults() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Стираю помилки", error = null) }
        try {
            val line = request("AIR DTCCLEAR", DTCCLEAR_RE, 4000L)
            // A null reply also lands in the error branch, and the fault list is kept.
            if (line != null && DTCCLEAR_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(faults = emptyList(), info = "Пам'ять помилок стерто", error = null) }
            } else {
                _state.update { it.copy(error = "Стирання помилок відхилено") }
            }
        } finally {
            _state.update { it.copy(busy = null) }
        }
    }

    // Writes a permanent calibration into the firmware. Refused without a
    // backup, with any level outside ±40 mm, or with a front skew over 15 mm.
    // The rear value is sent for both rear corners.
    suspend fun calibrate(fl: Int, fr: Int, rear: Int) {
        // Only one operation runs at a time; a second call while busy returns without touching the
        // error.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Зберігаю назавжди", error = null) }
        try {
            if (_state.value.backup == null) {
                _state.update { it.copy(error = "Спершу зніми бекап — без нього калібрування не робимо") }
                return
            }
            if (listOf(fl, fr, rear).any { it < -MAX_LEVEL_MM || it > MAX_LEVEL_MM }) {
                _state.update { it.copy(error = "Рівень поза межами ±40 мм") }
                return
            }
            // For example, fl = 10 and fr = -6 differ by 16 and are refused.
            if (abs(fl - fr) > MAX_FRONT_SKEW_MM) {
                _state.update { it.copy(error = "Перекіс переду > 15 мм") }
                return
            }
            val line = request("AIR CAL $fl $fr $rear $rear", CAL_RE, 4000)
            // A null or non-OK reply counts as rejection, and the reply text is appended to the
            // error when present.
            if (line == null || !CAL_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(error = "Калібрування відхилено" + (line?.let { l -> ": $l" } ?: "")) }
                return
            }
            _state.update {
                it.copy(info = "Збережено назавжди — стійка переживе запалення", calibrated = true)
            }
            // Height is re-read only after success; a failed read keeps the previous height.
            readHeightInternal()?.let { h -> _state.update { it.copy(height = h) } }
        } finally { _state.update { it.copy(busy = null) } }
    }

    suspend fun uncalibrate() {
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = "Скасовую калібрування", error = null) }
        try {
            val line = request("AIR UNCAL", UNCAL_RE, 4000)
            if (line == null || !UNCAL_OK_RE.containsMatchIn(line)) {
                _state.update { it.copy(error = "Скасування калібрування відхилено") }
                return
            }
            _state.update { it.copy(info = "Калібрування скасовано", calibrated = false) }
            readHeightInternal()?.let { h -> _state.update { it.copy(height = h) } }
        } finally { _state.update { it.copy(busy = null) } }
    }

    /** Re-read the levelling calibration state on reconnect/demand. */
    suspend fun refreshCalState() {
        op("Читаю калібрування") {
            val on = readCalStateInternal()
            if (on != null) {
                _state.update { it.copy(calibrated = on) }
            } else {
                _state.update { it.copy(error = "Стан калібрування не прочитано") }
            }
        }
    }

    /** AIR CALSTATE — true if either calibration bit (msb, lsb) is set.
     *  null on timeout or when the reply carries no bits. */
    private suspend fun readCalStateInternal(): Boolean? {
        val line = request("AIR CALSTATE", CALSTATE_RE, 3500) ?: return null
        val m = CALSTATE_BITS_RE.find(line) ?: return null
        return m.groupValues[1] == "1" || m.groupValues[2] == "1"   // msb || lsb
    }

    /** Per-corner zero-offset write: REQ 78C → 78D with 0x3B, sub 0x01 and the three
     *  corner offsets. true if the reply shows 7B 01 or SET OK, false otherwise or on timeout. */
    private suspend fun writeOffsetInternal(o: Offset): Boolean {
        val d = "3B" + "01" + sHex(o.fl) + sHex(o.fr) + sHex(o.rear)
        val line = request("REQ 78C 78D $d", WRITE_RE, 3500) ?: return false
        // An RX 78D line ends the wait, but only 7B 01 or SET OK counts as success.
        return WRITE_OK_RE.containsMatchIn(line)
    }

    /** Sends DISARM and waits up to 2 s for its echo, ignoring any failure. */
    private suspend fun disarmQuietly() { runCatching { request("DISARM", DISARM_RE, 2000) } }

    /** Runs [block] unless another operation is busy: sets the busy label (clearing the
     *  error) and always clears the busy flag afterwards. */
    private suspend inline fun op(label: String, block: () -> Unit) {
        // A call made while another operation is busy is dropped silently, without setting an
        // error.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = label, error = null) }
        try { block() } finally { _state.update { it.copy(busy = null) } }
    }

    /** Sends a command on the link without awaiting a reply. */
    private suspend fun send(cmd: String) { link.send(cmd) }

    /**
     * Send a command and await an incoming line matching [re], up to timeoutMs.
     * Returns that line, falling back to [Awaiter.matched] on timeout; null if there is
     * none or it is empty.
     */
    private suspend fun request(cmd: String, re: Regex, timeoutMs: Long): String? {
        val a = Awaiter(re, CompletableDeferred())
        // Set before sending so that a reply arriving right after the send still finds its
        // awaiter. Only one awaiter is held, so a newer request displaces an older one.
        pending = a
        link.send(cmd)
        val got = withTimeoutOrNull(timeoutMs) { a.def.await() }
        // Clear the slot only if it still holds this awaiter, since a later request may already
        // have replaced it.
        if (pending === a) pending = null
        // On timeout, fall back to any line recorded in matched; an empty line counts as no reply.
        return (got ?: a.matched)?.ifEmpty { null }
    }
    // ---- внутрішнє ----------------------------------------------------------------------------
    private fun startKeepAlive() {
        keepAliveJob?.cancel()
        keepAliveJob = holdScope.launch {
            while (isActive) {
                delay(60_000)
                // Checked only after each 60 s wait, so the first ping comes a minute in and the
                // loop ends once the session drops.
                if (!_state.value.session) break
                // runCatching keeps one failed send from ending the loop.
                if (_state.value.busy == null) runCatching { send("HELLO") }   // пінг для утримання сесії
            }
        }
    }

    private fun markDisconnected() {
        holdJob?.cancel(); holdJob = null
        keepAliveJob?.cancel(); keepAliveJob = null
        // Completing with an empty string resumes a caller suspended in request instead of leaving
        // it hanging after the link drops.
        pending?.let { it.def.complete("") }; pending = null
        _state.update { it.copy(connected = false, session = false, height = null) }
    }

    // raw handler: resolve the one-shot waiter, then apply app-state transitions.
    internal fun recv(raw: String) {
        // Blank lines never reach the waiter or the state.
        val l = raw.trim(); if (l.isEmpty()) return
        // The waiter is cleared before it is completed, so a new waiter set while completion runs
        // is not wiped out. A matched line still goes on to the state checks below.
        pending?.let { p -> if (p.re.containsMatchIn(l)) { p.matched = l; pending = null; p.def.complete(l) } }
        when {
            l.startsWith("INFO") && l.contains("Diag") -> _state.update {
                // The stored version keeps the leading "v", e.g. "v12". A Diag INFO line with no
                // version keeps the previous value.
                it.copy(fwVersion = VER_RE.find(l)?.value ?: it.fwVersion)
            }
            // A line such as "ERR ARM" can both resolve an ARM_RE waiter and set error, here to
            // "ARM".
            l.startsWith("ERR") -> _state.update { it.copy(error = l.removePrefix("ERR").trim()) }
        }
    }

    /** Uppercase hex of the low byte, at least 2 digits wide. */
    private fun sHex(n: Int) = (n and 0xff).toString(16).padStart(2, '0').uppercase(Locale.ROOT)

}
