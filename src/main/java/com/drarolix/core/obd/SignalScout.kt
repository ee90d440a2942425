package com.drarolix.core.obd

/**
 * Discovers what the *unknown* signals are — i.e. which bytes of the undocumented
 * CBF function blocks carry live values — by correlating each candidate byte
 * against engine RPM.
 *
 * Single-threaded: feed it from one polling loop.
 */
class SignalScout {

    private class Stat {
        var n = 0
        var min = 255
        var max = 0
        var last = 0
        var sumX = 0.0
        var sumX2 = 0.0
        var sumY = 0.0
        var sumY2 = 0.0
        var sumXY = 0.0
        var rises = 0
        var falls = 0
        var prev = -1
    }

    /**
     * Insertion order keeps first-seen bytes ahead among equal-confidence candidates, because the
     * final sort is stable.
     */
    private val stats = LinkedHashMap<String, Stat>()         // "block:off" -> Stat
    private val known = HashSet<String>()                     // offsets owned by defined signals

    /** Mark every offset owned by a known signal so discovery only hunts the unknown. */
    fun markKnown(defs: List<SignalDef>) {
        defs.forEach { d -> (d.offset until d.offset + d.width).forEach { known += "${d.block}:$it" } }
    }

    /** Fold one polled CBF record in, correlated against the RPM it was polled at. */
    fun observe(block: String, rec: IntArray, rpm: Double) {
        for (i in rec.indices) {
            val key = "$block:$i"
            // Known offsets never get a Stat, so they can never surface as candidates.
            if (key in known) continue
            val s = stats.getOrPut(key) { Stat() }
            val x = rec[i]
            s.n++; s.last = x
            if (x < s.min) s.min = x
            if (x > s.max) s.max = x
            s.sumX += x; s.sumX2 += x * x
            s.sumY += rpm; s.sumY2 += rpm * rpm
            s.sumXY += x * rpm
            // prev starts at -1, so the first sample counts as neither a rise nor a fall.
            if (s.prev >= 0) { if (x > s.prev) s.rises++ else if (x < s.prev) s.falls++ }
            s.prev = x
        }
    }

    private fun corr(s: Stat): Double {
        // Pearson r from running sums. Under 8 samples, or a constant byte or RPM (zero variance),
        // gives 0.
        val n = s.n; if (n < 8) return 0.0
        val cov = n * s.sumXY - s.sumX * s.sumY
        val dx = n * s.sumX2 - s.sumX * s.sumX
        val dy = n * s.sumY2 - s.sumY * s.sumY
        return if (dx <= 0.0 || dy <= 0.0) 0.0 else cov / Math.sqrt(dx * dy)
    }

    /** Ranked suggestions for what each structured unknown byte likely is. */
    fun candidates(): List<SignalCandidate> {
        val out = ArrayList<SignalCandidate>()
        for ((key, s) in stats) {
            if (s.n < 12) continue
            val (block, ofs) = key.split(":"); val off = ofs.toInt()
            val span = s.max - s.min; if (span < 2) continue        // structured/live only
            val r = corr(s)
            // Raw byte read with a 40 offset: raw 130 means 90°C.
            val asTemp = s.last - 40
            val rising = if (s.rises + s.falls > 0) s.rises.toDouble() / (s.rises + s.falls) else 0.0
            // The first matching rule wins, so a warming byte is never also reported as load.
            when {
                // Example: 7 rises and 3 falls give rising 0.7 and confidence 0.55 + 0.21 = 0.76,
                // capped at 0.9.
                asTemp in 30..130 && Math.abs(r) < 0.5 && rising > 0.6 && span in 2..70 ->
                    out += SignalCandidate(block, off, "Температура", PidKind.COOLANT,
                        (0.55 + 0.3 * rising).coerceAtMost(0.9),
                        "росте з прогрівом · ${asTemp}°C", asTemp)
                (s.min <= 5 && s.max in 60..110 && span > 40) ->
                    out += SignalCandidate(block, off, "Дросель/педаль", PidKind.THROTTLE, 0.6,
                        "стрибає 0→${s.max}", s.last)
                Math.abs(r) > 0.85 && span > 20 ->
                    out += SignalCandidate(block, off, "Навантаження/повітря", PidKind.ENGINE_LOAD,
                        Math.abs(r).coerceAtMost(0.85), "корелює з обертами · r=${(r*100).toInt()/100.0}", s.last)
            }
        }
        return out.sortedByDescending { it.confidence }
    }
}
