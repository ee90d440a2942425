package com.drarolix.core.obd

/**
 * A placement-based definition of a decodable parameter: the byte/bit math that turns one
 * response record into a physical value, plus an optional CAN-ID filter.
 *
 * The definition is keyed by [kind] for display and by [id] as a stable per-parameter handle.
 * [source] records who produced it (defaults to [SignalSource.EMPIRICAL]).
 *
 * Values are serialised as TAB-separated strings; the field order of [serialize] / [parse] is the
 * persisted format.
 */
data class SignalDef(
    /** Parameter being decoded (reuses [PidKind] as the display identity). */
    val kind: PidKind,
    /** The ECU request, uppercase with no spaces (e.g. "21A0"). The response marker is derived. */
    val block: String,
    /** Byte index inside the record; a negative value means nothing is decoded. */
    val offset: Int,
    val width: Int = 1,
    val mask: Int = -1,
    val scale: Double = 1.0,
    val bias: Double = 0.0,
    val bigEndian: Boolean = true,
    val min: Double = -1e9,
    val max: Double = 1e9,
    val unit: String = "",
    val label: String = "",
    /** Who produced this definition. Defaults to [SignalSource.EMPIRICAL]. */
    val source: SignalSource = SignalSource.EMPIRICAL,
    /** Discovery confidence; the default is certain. */
    val confidence: Double = 1.0,
    /**
     * Multi-byte / non-linear formula: an infix expression whose variables A, B, C, … are the record
     * bytes at `offset + 0`, `offset + 1`, … (see [ObdExpr]). When non-null it supersedes the
     * `(mask & raw)·scale+bias` path.
     */
    val equation: String? = null,
    /**
     * The CAN arbitration ID that carries this parameter, when it differs from the request's own
     * response. Null = the request's response ID. Serialised as an optional field.
     */
    val canId: Int? = null,
    /**
     * A stable per-parameter handle that stays the same when [block] changes. Serialised as the final
     * field; entries without it fall back to the [kind] name on read.
     */
    val id: String = kind.name,
) {
    /** The response marker ("<sid+0x40><pid>") the ECU's reply starts with. */
    val marker: String get() = responseMarker(block)

    /** The label to display; falls back to the [kind] name when no label is set. */
    val displayLabel: String get() = label.ifBlank { kind.name }

    /** Decode one record into a range-checked physical value, or null when the record is too short,
     *  the offset is negative, the width is unsupported, or the value lies outside [min]..[max]. */
    fun extract(rec: IntArray): Double? {
        val off = offset
        if (off < 0) return null
        val eq = equation
        if (eq != null) {
            // The equation may read bytes beyond offset, so the whole span it names must lie
            // inside the record before evaluation.
            if (off + ObdExpr.maxVarIndex(eq) >= rec.size) return null
            // Variable A maps to rec[off], B to rec[off + 1], and so on; a byte outside the record
            // yields null, making the value null.
            val v = ObdExpr.eval(eq) { c -> rec.getOrNull(off + (c - 'A'))?.toDouble() } ?: return null
            return if (v in min..max) v else null
        }
        // A two-byte value at offset 5 needs at least 7 bytes in the record.
        if (off + width > rec.size) return null
        val raw = when (width) {
            1 -> rec[off]
            // With bytes 0x12, 0x34, big-endian gives 0x1234 (4660) and little-endian gives 0x3412
            // (13364).
            2 -> if (bigEndian) (rec[off] shl 8) or rec[off + 1] else (rec[off + 1] shl 8) or rec[off]
            else -> return null // Wider words need an equation.
        }
        // A mask of -1 keeps every bit. For example, raw 0x1234 with scale 0.1 and bias -40 gives
        // 426.0.
        val v = (if (mask == -1) raw else (mask and raw)) * scale + bias
        return if (v in min..max) v else null
    }

    // --- Persistence -----------------------------------------------------------------------------

    /** Serialise as a single TAB-separated line. */
    fun serialize(): String = listOf(
        kind.name, block, offset, width, mask, scale, bias, bigEndian, min, max, unit, label,
        source.name, confidence, equation ?: "", canId?.toString() ?: "", id,
    ).joinToString("\t")

    companion object {
        /** The "<sid+0x40><pid>" marker a SID+PID request's reply starts with, derived from the
         *  request (e.g. "21A0" → "61A0", "222130" → "622130"). */
        fun responseMarker(request: String): String {
            // A request shorter than two characters or with a non-hex SID throws here.
            val sid = request.substring(0, 2).toInt(16)
            // Masking with 0xFF keeps one byte, and padStart keeps two hex digits: 0x21 → "61",
            // but 0xC0 wraps to "00".
            val rsid = (sid + 0x40) and 0xFF
            return rsid.toString(16).uppercase().padStart(2, '0') + request.substring(2)
        }

        fun parse(line: String): SignalDef? {
            val p = line.split("\t")
            // The first 14 fields are required; equation, canId and id are optional.
            if (p.size < 14) return null
            return runCatching {
                // Any bad enum name or number makes the whole line null. A non-numeric canId only
                // becomes null, and a missing id falls back to the kind name, matching the
                // constructor default.
                SignalDef(
                    kind = PidKind.valueOf(p[0]),
                    block = p[1],
                    offset = p[2].toInt(),
                    width = p[3].toInt(),
                    mask = p[4].toInt(),
                    scale = p[5].toDouble(),
                    bias = p[6].toDouble(),
                    bigEndian = p[7].toBoolean(),
                    min = p[8].toDouble(),
                    max = p[9].toDouble(),
                    unit = p[10],
                    label = p[11],
                    source = SignalSource.valueOf(p[12]),
                    confidence = p[13].toDouble(),
                    equation = p.getOrNull(14)?.takeIf { it.isNotBlank() },
                    canId = p.getOrNull(15)?.takeIf { it.isNotBlank() }?.toIntOrNull(),
                    id = p.getOrNull(16)?.takeIf { it.isNotBlank() } ?: p[0],
                )
            }.getOrNull()
        }

        // The result reads back intact only if no field contains a TAB or newline.
        fun serializeList(defs: List<SignalDef>): String = defs.joinToString("\n") { it.serialize() }

        // Null input gives an empty list. Blank and unparsable lines are dropped.
        fun parseList(s: String?): List<SignalDef> = s?.split("\n")
            ?.mapNotNull { if (it.isBlank()) null else parse(it) }
            ?: emptyList()
    }
}
