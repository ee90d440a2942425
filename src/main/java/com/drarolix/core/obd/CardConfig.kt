package com.drarolix.core.obd

/**
 * Конфиг карточки дашборда (data, без Android) + сериализация.
 *
 *  view     — ТИП РЕНДЕРА виджета, [CardViewType].
 *  kind     — источник данных (PID).
 *  signalId — дескриптор сигнала; [kind] и [signalId] оба null => спец-блок
 *             ([view] = тип спец-чарта).
 */
data class CardConfig(
    val view: CardViewType,
    val kind: PidKind? = null,
    val w: Int = 1,                 // ширина в клетках
    val h: Int = 1,                 // высота в подстроках
    val bands: StateBands? = null,  // полосы состояний (необязательно)
    val alert: Boolean = false,
    val pinned: Boolean = false,    // закреплена (в pinnedFirst идёт первой)
    val signalId: String? = null,   // дескриптор сигнала (приоритетен перед kind)
) {
    /** id для значений/алертов и поиска дескриптора/профайла. null => спец-блок. */
    val lookupId: String? get() = signalId ?: kind?.name
    /**
     * A card with only signalId set is still a signal card.
     */
    val isSpecial: Boolean get() = kind == null && signalId == null

    /**
     * Fields are tab-joined in a fixed order that parse reads by index; null kind, bands and
     * signalId become empty fields. A tab or newline inside any value would split the record.
     */
    fun serialize(): String = listOf(
        view.name,
        kind?.name ?: "",
        w.toString(),
        h.toString(),
        bands?.serialize() ?: "",
        if (alert) "1" else "0",
        if (pinned) "1" else "0",
        signalId ?: "",
    ).joinToString("\t")

    companion object {
        fun parse(s: String): CardConfig? {
            val p = s.split("\t")
            // A record needs at least view, kind, w and h. Fields 4 to 7 may be absent, and those
            // fall back to their defaults.
            if (p.size < 4) return null
            // An unknown enum name or a non-numeric w or h throws here and gives null, so only
            // that card is dropped.
            return runCatching {
                CardConfig(
                    view = CardViewType.valueOf(p[0]),
                    kind = p[1].takeIf { it.isNotBlank() }?.let { PidKind.valueOf(it) },
                    w = p[2].toInt(),
                    h = p[3].toInt(),
                    bands = p.getOrNull(4)?.takeIf { it.isNotBlank() }?.let { StateBands.parse(it) },
                    alert = p.getOrNull(5) == "1",
                    pinned = p.getOrNull(6) == "1",
                    signalId = p.getOrNull(7)?.takeIf { it.isNotBlank() },
                )
            }.getOrNull()
        }

        fun serializeList(cards: List<CardConfig>): String = cards.joinToString("\n") { it.serialize() }

        fun parseList(s: String?): List<CardConfig> {
            if (s == null) return emptyList()
            // Null input gives an empty list; blank and unparsable lines are skipped.
            return s.split("\n").mapNotNull { if (it.isBlank()) null else parse(it) }
        }

        /** Порядок отображения: закреплённые (pinned) всегда впереди, стабильно. */
        fun pinnedFirst(cards: List<CardConfig>): List<CardConfig> =
            cards.filter { it.pinned } + cards.filterNot { it.pinned }
    }
}
