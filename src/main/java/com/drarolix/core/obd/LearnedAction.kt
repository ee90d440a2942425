package com.drarolix.core.obd

/** A learned keypad action: triggered by a CAN id + data frame. */
data class LearnedAction(
    val name: String,
    val canId: Int,
    val dataHex: String,
    val slug: String = slugify(name),
    val category: ButtonCategory = ButtonCategory.OTHER,
    val speedKbps: Int = 83,
    val verified: Boolean = false,
    /** Replay: the button's own effect mode + parameters. */
    val replay: ReplayParams = ReplayParams(),
    /** Optional OFF frame (hex). */
    val offHex: String = "",
) {
    /**
     * Field order is fixed because parse reads by index. A null durationMs is written as -1, which
     * parse maps back to null.
     */
    fun serialize(): String = listOf("v3", slug, name, canId.toString(16),
        dataHex, category.name, speedKbps.toString(), if (verified) "1" else "0",
        replay.count.toString(), replay.gapMs.toString(), replay.mode.name,
        (replay.durationMs ?: -1).toString(), offHex).joinToString(SEP)

    companion object {
        // Names and hex strings must not contain this character, or fields shift on parse.
        private const val SEP = "\u001F"

        // "Front Door!" becomes "front_door". A name with no letters or digits becomes "btn".
        fun slugify(s: String): String =
            s.lowercase().map { if (it.isLetterOrDigit()) it else '_' }.joinToString("").trim('_').ifEmpty { "btn" }

        /** Also reads the legacy `name|id|data` format and v2 records. */
        fun parse(s: String): LearnedAction? {
            val p = s.split(SEP)
            // v2 and v3 share one index layout. Missing trailing fields fall back to the same
            // defaults as the constructor.
            if (p.getOrNull(0) == "v2" || p.getOrNull(0) == "v3") {
                if (p.size < 5) return null
                val id = p[3].toIntOrNull(16) ?: return null
                return LearnedAction(
                    name = p[2], canId = id, dataHex = p[4],
                    slug = p[1],
                    category = p.getOrNull(5)?.let { runCatching { ButtonCategory.valueOf(it) }.getOrNull() } ?: ButtonCategory.OTHER,
                    speedKbps = p.getOrNull(6)?.toIntOrNull() ?: 83,
                    verified = p.getOrNull(7) == "1",
                    replay = ReplayParams(
                        count = p.getOrNull(8)?.toIntOrNull() ?: 20,
                        gapMs = p.getOrNull(9)?.toIntOrNull() ?: 100,
                        mode = p.getOrNull(10)?.let { runCatching { ReplayMode.valueOf(it) }.getOrNull() } ?: ReplayMode.TAP,
                        durationMs = p.getOrNull(11)?.toIntOrNull()?.takeIf { it >= 0 },
                    ),
                    offHex = p.getOrNull(12).orEmpty(),
                )
            }
            // Legacy records keep every default, and the slug is derived from the name.
            val legacy = s.split("|"); if (legacy.size < 3) return null
            val id = legacy[1].toIntOrNull(16) ?: return null
            return LearnedAction(legacy[0], id, legacy[2])
        }
    }
}
