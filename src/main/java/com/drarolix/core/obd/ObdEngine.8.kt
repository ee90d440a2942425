package com.drarolix.core.obd

import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * OBD engine + heuristic anomaly detection over the live stream.
 */
class ObdEngine(private val transport: ObdTransport) {

    private val _state = MutableStateFlow(ObdLiveState())

    private val windows = HashMap<PidKind, ArrayDeque<Double>>()
    private val history = HashMap<PidKind, ArrayDeque<Float>>()
    private val rpmRing = ArrayDeque<Float>()
    private val transientStreak = HashMap<PidKind, Int>()

    /** Per-signal minimum and maximum seen so far. */
    private val extremes = HashMap<PidKind, Pair<Float, Float>>()
    private val debouncer = TriggerDebouncer()

    /** Sample counter used for warm-up and snapshot timing. */
    private var sampleClock = 0L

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
        while (win.size > 48) win.removeFirst()
        val hist = history.getOrPut(p.kind) { ArrayDeque() }
        hist.addLast(value.toFloat())
        while (hist.size > 90) hist.removeFirst()
        if (p.kind == PidKind.RPM) {
            rpmRing.addLast(value.toFloat()); while (rpmRing.size > 400) rpmRing.removeFirst()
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
        val settled = sampleClock >= 30 // 30 warm-up samples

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
                    val realSwing = abs(value - med) > 220
                    // A non-finite Z never counts as an outlier and resets the streak.
                    if (abs(z) > 3.5 && realSwing && !z.isInfinite() && !z.isNaN()) {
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
            Policy.OVERHEAT_112 -> if (value >= 112) {
                anomaly = true
                anomalyMsg = "Перегрів охолодж. ${format1(value)} °C"
            }
            Policy.OVERHEAT_135 -> if (value >= 135) {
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
            customId = def.id,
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

    private companion object

    private enum class Policy { IDLE_ROUGHNESS, FUEL_TRIM, LOW_VOLTAGE, OVERHEAT_112, OVERHEAT_135, NONE }
}
