package com.drarolix.core.obd

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow

class ObdEngine(
    private val transport: ObdTransport,
    private val extraSignals: List<SignalDef>,
) {
    private val _state = MutableStateFlow(ObdLiveState())

    @Volatile
    private var liveScout: SignalScout? = null
    @Volatile
    private var liveSignals: List<SignalDef> = emptyList()
    private var recording = false
    private var recordStartMs = 0L
    private var sampleClock = 0L
    private val sessionBuffer = mutableListOf<Pair<Long, Map<String, Double>>>()
    private val extremes = HashMap<PidKind, Pair<Float, Float>>()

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
        // Insertion order keeps mercedesBlocks in the order each block first answered.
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
                    ingestBlock(blockRaw, this, scout, pidByKind, "2131", rec); gotAny = true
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
                        ingestBlock(blockRaw, this, scout, pidByKind, bank, rec); gotAny = true
                    }
                }
            }
            sampleClock++
            cyclesInWindow++
            // 6 циклів поспіль без жодної відповіді — зв'язок вважається втраченим.
            if (!gotAny) {
                // One answered block is enough to reset the count. Only six fully silent cycles in
                // a row end the loop.
                if (++deadCycles >= 6) throw IllegalStateException("Звʼязок зі сканером втрачено")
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
                if (recording && sessionBuffer.size < 7200) {
                    sessionBuffer.add(nowMs() to cur.readings.mapValues { it.value.value })
                }
                _state.value = cur.copy(
                    loopHz = hz, extremes = extremes.toMap(),
                    sessionSeconds = if (recording) ((nowMs() - recordStartMs) / 1000).toInt() else cur.sessionSeconds,
                    recordedSamples = sessionBuffer.size,
                    mercedesBlocks = blockRaw.map { (b, r) ->
                        MercBlock(
                            block = b,
                            bytes = r,
                            note = if (b == "2131" && cur.readings[PidKind.RPM] != null)
                                "${cur.readings[PidKind.RPM]!!.value.toInt()} об/хв" else null,
                        )
                    },
                    liveSignals = liveSignals,
                    discoveredSignals = scout.candidates().take(6),
                )
            }
            // Lets cancellation and other coroutines run even when commands return immediately.
            yield()
        }
    }

    private companion object
}
