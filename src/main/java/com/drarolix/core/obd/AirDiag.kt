/*
 * Turns hex response lines into byte arrays and decodes up to three of them into a Snapshot of
 * per-corner valve readings, status flags, pressure bytes and sensor bytes. Callers first get
 * bytes from each line with payload, which also checks the 0x61 header and block number, or with
 * rawBytes, then pass the arrays to decode. Any of the three arrays may be null, and the matching
 * parts of the Snapshot are then left empty or null. Bits are numbered MSB-first across the whole
 * array, and reads past the end give false or null instead of throwing.
 */
package com.drarolix.core.obd

import kotlin.math.abs

object AirDiag {

    /** Байти відповіді для [block] (`0x61`, [block], …) або null. */
    fun payload(line: String, block: Int): IntArray? {
        val b = rawBytes(line) ?: return null
        // At least three bytes are required, so a reply holding only the header and block number
        // is rejected.
        return if (b.size >= 3 && b[0] == 0x61 && b[1] == block) b else null
    }

    /** Усі байти hex-рядка з відповіді (`OK <hex>` або `RAW=<hex>`), або null. */
    fun rawBytes(line: String): IntArray? {
        // Only the first match is used, and it needs at least four hex digits, so a reply shorter
        // than two bytes gives null.
        val m = Regex("""(?:OK\s+|RAW=)([0-9A-Fa-f]{4,})""").find(line) ?: return null
        val h = m.groupValues[1]
        // With an odd digit count the last digit is dropped, because the length is halved with
        // integer division.
        return IntArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16) }
    }

    /** Нумерація бітів MSB-first: 0 = старший біт першого байта. Поза межами масиву — false. */
    private fun bit(b: IntArray, bitPos: Int): Boolean {
        val idx = bitPos / 8
        if (idx >= b.size) return false
        // Example: bitPos 10 reads byte 1 with mask 0x80 shr 2 = 0x20.
        return b[idx] and (0x80 shr (bitPos % 8)) != 0
    }

    /**
     * Callers pass byte-aligned positions, so 16 reads index 2.
     */
    private fun byteAt(b: IntArray, bitPos: Int): Int? = (bitPos / 8).takeIf { it < b.size }?.let { b[it] }

    enum class Corner(val label: String) {
        VAL("Перед лівий"), VAR("Перед правий"), HAL("Зад лівий"), HAR("Зад правий"),
    }

    /**
     * dutyPercent uses integer division: 255 gives 100 and 128 gives 50.
     */
    data class ValveReading(
        val corner: Corner,
        /** Сире значення струму, придатне лише для порівняння кутів між собою. */
        val currentRaw: Int,
        val dutyRaw: Int,
        val energised: Boolean,
        val fault: Boolean,
        val outputStageFault: Boolean,
    ) { val dutyPercent get() = dutyRaw * 100 / 255 }

    data class Flag(val label: String, val on: Boolean, val bad: Boolean)

    data class Snapshot(
        val valves: List<ValveReading> = emptyList(),
        val flags: List<Flag> = emptyList(),
        val pressureRaw: Int? = null,
        val pressureVoltRaw: Int? = null,
        val sensorVolts: List<Triple<Corner, Int, Int>> = emptyList(),
    ) {
        /**
         * The list is rebuilt on every read. Each valve adds at most one line, and an output-stage
         * fault takes precedence over a plain fault. A flag is listed only when it is both bad and
         * on. The current outlier, if any, comes last.
         */
        val concerns: List<String> get() {
            val out = mutableListOf<String>()
            for (v in valves) when {
                v.outputStageFault -> out += "${v.corner.label}: несправність вихідного каскаду"
                v.fault -> out += "${v.corner.label}: помилка клапана"
            }
            for (f in flags.filter { it.bad && it.on }) out += f.label
            currentOutlier()?.let { out += "${it.corner.label}: струм різко відрізняється від інших" }
            return out
        }

        /** Серед клапанів з тим самим станом живлення, що й перший (потрібно ≥3), — той,
         *  чий сирий струм відхиляється від медіани більш ніж на її половину; інакше null. */
        fun currentOutlier(): ValveReading? {
            // With no valves, firstOrNull is null and nothing matches, so the result is null.
            val sample = valves.filter { it.energised == valves.firstOrNull()?.energised }
            if (sample.size < 3) return null
            // For an even count this takes the upper of the two middle values. Example: 10, 11,
            // 12, 30 gives a median of 12. The value 30 deviates by 18, and 18*2 = 36 > 12, so it
            // is returned.
            val median = sample.map { it.currentRaw }.sorted().let { it[it.size / 2] }
            // A zero median would let any nonzero deviation count as an outlier.
            if (median <= 0) return null
            val worst = sample.maxByOrNull { abs(it.currentRaw - median) } ?: return null
            return worst.takeIf { abs(it.currentRaw - median) * 2 > median }
        }
    }

    fun decode(status: IntArray?, valves: IntArray?, height: IntArray?): Snapshot {
        // Кут -> (біт струму, біт шпаруватості, зсув бітів стану)
        val order = listOf(
            Corner.VAL to Triple(16, 24, 0),
            Corner.VAR to Triple(32, 40, 1),
            Corner.HAL to Triple(48, 56, 2),
            Corner.HAR to Triple(64, 72, 3),
        )
        // A corner is skipped when its current byte is missing, and its duty defaults to 0. The
        // energised and fault flags come from bit i of bytes 24 and 26. The output-stage flag
        // comes from status byte 3 and is false without status.
        val vs = valves?.let {
            order.mapNotNull { (corner, pos) ->
                val (cBit, dBit, i) = pos
                val cur = byteAt(it, cBit) ?: return@mapNotNull null
                ValveReading(corner, cur, byteAt(it, dBit) ?: 0, bit(it, i + 192), bit(it, i + 208), status?.let { s -> bit(s, i + 24) } ?: false)
            }
        }.orEmpty()

        // A null status leaves flags empty, so concerns then contains no flag entries.
        val flags = status?.let { s ->
            buildList {
                add(Flag("Випускний клапан (Ablassventil)", bit(s, 28), bad = true)) // 0x1C
                add(Flag("Центральний ресивер (ZSP)", bit(s, 29), bad = true))        // 0x1D
                add(Flag("Реле компресора", bit(s, 36), bad = true))
                add(Flag("Компресор заблоковано (перегрів)", bit(s, 37), bad = true))
                add(Flag("Компресор заблоковано (напруга)", bit(s, 38), bad = true))
                add(Flag("Клема 87", bit(s, 40), bad = false))
                add(Flag("Живлення датчиків", bit(s, 42), bad = false))
                add(Flag("Вихідний каскад FET", bit(s, 43), bad = false))
                add(Flag("Довибіг (Nachlauf)", bit(s, 44), bad = false))
                add(Flag("Положення блокування", bit(s, 46), bad = false))
                add(Flag("Некоректний вхідний сигнал", bit(s, 47), bad = true))
                // Демпфери: по два біти на кут
                listOf(
                    "Демпфер перед лівий" to 16,
                    "Демпфер перед правий" to 18,
                    "Демпфер зад лівий" to 20,
                    "Демпфер зад правий" to 22,
                ).forEach { (label, b0) ->
                    add(Flag("$label: несправність каскаду", bit(s, b0) || bit(s, b0 + 1), bad = true))
                }
                // Each of these flags uses one bit, 32–35, which are the top four bits of byte 4.
                // The damper flags above instead OR two adjacent bits.
                listOf(
                    "Клапан дод. об'єму перед лівий" to 32,
                    "Клапан дод. об'єму перед правий" to 33,
                    "Клапан дод. об'єму зад лівий" to 34,
                    "Клапан дод. об'єму зад правий" to 35,
                ).forEach { (label, b) ->
                    add(Flag("$label: несправність каскаду", bit(s, b), bad = true))
                }
            }
        }.orEmpty()

        // Each triple holds the corner, a first byte and a second byte that defaults to 0. The
        // triple is dropped when the first byte is missing.
        val volts = height?.let { h ->
            listOf(
                byteAt(h, 16)?.let { Triple(Corner.VAL, it, byteAt(h, 24) ?: 0) },
                byteAt(h, 40)?.let { Triple(Corner.VAR, it, byteAt(h, 48) ?: 0) },
                byteAt(h, 64)?.let { Triple(Corner.HAL, it, byteAt(h, 72) ?: 0) },
            ).filterNotNull()
        }.orEmpty()

        // The pressure values come from byte indexes 11 and 12. They are null when height is null
        // or too short.
        return Snapshot(vs, flags, height?.let { byteAt(it, 88) }, height?.let { byteAt(it, 96) }, volts)
    }
}
