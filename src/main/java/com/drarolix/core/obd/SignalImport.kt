/*
 * Turns signal definitions into text and back, in two formats: the app's own pack format (a header
 * line, then one serialized SignalDef per line) and Torque-style CSV rows. A CSV row is split into
 * fields, and the signal's name picks a PidKind by keyword lookup, or CUSTOM if nothing matches.
 * smartImport tries pack, then CSV, then raw SignalDef lines, and returns the first non-empty
 * result. describe runs the same checks to name the format and count the signals.
 */
package com.drarolix.core.obd

/**
 * Імпорт/експорт дефініцій сигналів.
 *
 *  • [pack]/[unpack] — рідний формат DraroLix для обміну «базою знань
 *    сигналів» між машинами: шапка `#drarolix-signals v1` + один рядок на
 *    сигнал.
 *  • [torqueCsv] — підтримка уже наявної **Torque Pro** екосистеми:
 *    формат її CSV-експорту сигналів / кастомних PID.
 */
object SignalImport {

    /**
     * pack writes this as the first line, and unpack rejects any text whose trimmed start does not
     * begin with it.
     */
    const val PACK_HEADER = "#drarolix-signals v1"

    /**
     * Евристика назви Torque-сигналу → [PidKind].
     * Порядок важливий: перший збіг виграє (банк 2 перевіряється раніше за банк 1).
     */
    private val KEYWORD_KIND: List<Pair<List<String>, PidKind>> = listOf(
        listOf("", "", "", "")
                to PidKind.RPM,
        listOf("", "", "", "", "", "")
                to PidKind.COOLANT,
        listOf("intake air", "intake temp", "", "ansaug", "")
                to PidKind.INTAKE_TEMP,
        listOf("accelerator", "accel pedal", "pedal position", "")
                to PidKind.ACCEL_PEDAL,
        listOf("throttle", "drossel", "")
                to PidKind.THROTTLE,
        listOf("engine load", "calculated load", "load value", "")
                to PidKind.ENGINE_LOAD,
        listOf("", "", "", "")
                to PidKind.MAF,
        listOf("vehicle speed", "speed", "geschwindigkeit", "")
                to PidKind.SPEED,
        listOf("", "", "", "", "")
                to PidKind.OIL_TEMP,
        listOf("", "", "", "", "", "")
                to PidKind.TRANS_TEMP,
        listOf("manifold", "boost", "map", "ladedruck", "")
                to PidKind.MAP,
        listOf("fuel rail", "rail pressure", "raildruck")
                to PidKind.FUEL_RAIL_PRESSURE,
        listOf("voltage", "spannung", "")
                to PidKind.CONTROL_VOLTAGE,
        listOf("ambient", "outside", "aussen", "umgebung", "", "")
                to PidKind.AMBIENT_TEMP,
        listOf("catalyst", "katalysator", "")
                to PidKind.CATALYST_TEMP,
        listOf("", "", "", "")
                to PidKind.FUEL_LEVEL,
        listOf("timing", "advance", "z\u00fcndwinkel", "", "")
                to PidKind.TIMING_ADV,
        listOf("barometric", "baro", "")
                to PidKind.BARO,
        listOf("short term fuel trim bank 2", "", "short trim 2")
                to PidKind.SHORT_TRIM_2,
        listOf("long term fuel trim bank 2", "", "long trim 2")
                to PidKind.LONG_TRIM_2,
        listOf("short term fuel trim", "", "short trim")
                to PidKind.SHORT_TRIM_1,
        listOf("long term fuel trim", "", "long trim")
                to PidKind.LONG_TRIM_1,
        listOf("", "", "")
                to PidKind.O2_B1S1,
        listOf("")
                to PidKind.COMMANDED_EGR,
        listOf("evap", "purge")
                to PidKind.EVAP_PURGE,
        listOf("run time", "engine run", "laufzeit")
                to PidKind.RUN_TIME,
        listOf("distance", "", "strecke")
                to PidKind.DISTANCE_MIL,
    )

    /**
     * Lowercases the name and returns the kind of the first entry with any non-empty key found as
     * a substring; empty keys are skipped. Order decides ties: "Long Term Fuel Trim Bank 2"
     * reaches the LONG_TRIM_2 entry before the LONG_TRIM_1 one. Returns null when nothing matches.
     */
    private fun guessKind(name: String): PidKind? {
        val n = name.lowercase()
        return KEYWORD_KIND.firstOrNull { (keys, _) ->
            keys.any { it.isNotEmpty() && n.contains(it) }
        }?.second
    }

    /** Один рядок Torque CSV → SignalDef|null. Несе PID та формулу. */
    fun torqueCsvLine(line: String): SignalDef? {
        // Commas inside quoted fields don't split; the quotes are dropped and "" reads as ".
        val p = line.split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).map { it.trim().removeSurrounding("\"").replace("\"\"", "\"") }
        // типові колонки: 0 назва · 1 короткий · 2 PID (mode+hex, "22005c")
        //                 · 3 формула (z=A,y=(B*256+C)/4) · 4 мін · 5 макс · 6 од.
        if (p.size < 6) return null
        // The name is kept as written; only the label is cut to 24 characters.
        val name    = p[0]
        // Keeps only letters and digits, so "22 00 5c" becomes "22005C"; anything shorter than 4
        // characters is rejected below.
        val modePid = p[2].filter { it.isLetterOrDigit() }.uppercase()
        // Uppercasing and removing spaces turns "(b*256 + c)/4" into "(B*256+C)/4".
        val formula = p[3].uppercase().replace(" ", "")
        if (modePid.length < 4 || formula.isBlank()) return null
        // The optional short-name column is added to the name, so a keyword in either one counts.
        val kind = guessKind(name + " " + p.getOrNull(1).orEmpty()) ?: PidKind.CUSTOM
        // If a bound is missing or not a number, it falls back to ±1e9, so the range does not
        // constrain the value.
        val min  = p[4].toDoubleOrNull() ?: -1e9
        val max  = p[5].toDoubleOrNull() ?: +1e9
        val unit = p.getOrNull(6).orEmpty()
        // For a recognised kind the id is the kind name, so two rows guessed as the same kind
        // share an id, and torqueCsv keeps only the first.
        return SignalDef(
            block     = modePid,
            offset    = 0,
            kind      = kind,
            label     = name.take(24),
            unit      = unit,
            equation  = formula,
            source    = SignalSource.COMMUNITY,
            min       = min,
            max       = max,
            confidence = 0.6,
            id        = if (kind == PidKind.CUSTOM) slug(name, modePid) else kind.name,
        )
    }

    /** Стабільний ідентифікатор кастомного сигналу: `назва_в_slug@блок`. */
    fun slug(name: String, block: String): String =
        name.lowercase().map { if (it.isLetterOrDigit()) it else '_' }
            .joinToString("").replace(Regex("_+"), "_").take(28)
            .ifBlank { "signal" } + "@" + block

    /** Список Torque-сигналів з CSV-тексту. */
    fun torqueCsv(text: String): List<SignalDef> {
        // Blank lines and header rows starting with Name, quoted or not, are dropped. A trailing
        // "\r" from CRLF text is removed when each field is trimmed.
        return text.split("\n")
            .mapNotNull { l ->
                if (l.isBlank() || l.trimStart().removePrefix("\"").startsWith("Name", ignoreCase = true)) null
                else torqueCsvLine(l)
            }
            .distinctBy { it.id }
    }

    // ---- рідний «пак» ----

    fun pack(defs: List<SignalDef>): String =
        (listOf(PACK_HEADER) + defs.map { it.serialize() }).joinToString("\n")

    /**
     * Only text after the first newline is passed to parseList, so the header line itself is never
     * parsed as a signal.
     */
    fun unpack(text: String): List<SignalDef> =
        if (!text.trimStart().startsWith(PACK_HEADER)) emptyList()
        else SignalDef.parseList(text.substringAfter('\n', ""))

    /** Загальний вхід: розпізнає пак/CSV/сирі рядки автоматично. */
    fun smartImport(text: String): List<SignalDef> {
        // Trimming the whole text lets unpack's header check succeed even when blank lines or
        // spaces come before the header.
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // Each format is tried in turn, and the next one runs only when the previous one yields no
        // signals.
        unpack(t).takeIf { it.isNotEmpty() }?.let { return it }
        torqueCsv(t).takeIf { it.isNotEmpty() }?.let { return it }
        // Raw lines are deduplicated by id here, just as CSV rows are; the first occurrence wins.
        return SignalDef.parseList(t).distinctBy { it.id }
    }

    /** Короткий опис розпізнаного формату та кількості сигналів. */
    fun describe(text: String): String {
        val t = text.trim()
        if (t.isEmpty()) return ""
        // Text that matches no format returns early, so the count below is only computed for text
        // that was recognised.
        val mode = when {
            t.startsWith(PACK_HEADER) -> ""
            torqueCsv(t).isNotEmpty() -> "Torque / Car Scanner CSV"
            SignalDef.parseList(t).isNotEmpty() -> "сирі рядки SignalDef"
            else -> return "формат не розпізнано"
        }
        // Counts the signals with smartImport, so the number matches what an actual import would
        // return.
        val n = smartImport(t).size
        // Picks the plural suffix from n%10 and n%100. 21 takes the first branch, 3 takes the
        // second, and 11, 12 and 25 fall to the last.
        return mode + "" + n + " " + when { n % 10 == 1 && n % 100 != 11 -> ""
                                           n % 10 in 2..4 && n % 100 !in 12..14 -> ""
                                           else -> "" }
    }
}
