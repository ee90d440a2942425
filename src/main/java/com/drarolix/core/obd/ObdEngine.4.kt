package com.drarolix.core.obd

import kotlinx.coroutines.delay

class ObdEngine(
    private val transport: ObdTransport,
    private val sessionBuffer: MutableList<Pair<Long, Map<String, Double>>>
) {
    private companion object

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
        repeat(8) {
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
        for (cmd in listOf("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP6", "ATSH7E1", "ATCRA7E9")) {
            runCatching { transport.command(cmd, 2500L) }
            delay(40L)
        }
        // A failed command becomes an empty string and counts as not positive.
        val session = runCatching { transport.command("1092", 2000L) }.getOrNull().orEmpty()
        if (MercedesKwp.isPositive(session, 0x10)) return true
        val vin = runCatching { transport.command("1A88", 2500L) }.getOrNull().orEmpty()
        return MercedesKwp.isPositive(vin, 0x1A)
    }
}
