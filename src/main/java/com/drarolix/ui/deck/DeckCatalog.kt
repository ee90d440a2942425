/*
 * Holds the fixed list of destinations the deck offers, plus a lookup by id. Each id is the route
 * string ShellScreen switches on, and each label appears on grid tiles and as the screen's pane
 * title. The lookup map is built once from all, so the list and the lookup always agree.
 */
package com.drarolix.ui.deck

import com.drarolix.ui.components.GcIconKind

/**
 * Every destination the deck can show, in the grid's default order. [DeckConfig.default] pins the
 * first four to the dock; [DeckState] drops saved ids that are not listed here.
 */
object DeckCatalog {
    /**
     * An id that ShellScreen does not handle still opens, but shows Coming. The icon appears on
     * the tile and in Coming's empty state.
     */
    val all: List<DeckDest> = listOf(
        DeckDest("cockpit", "Кокпіт", GcIconKind.Gauge),
        DeckDest("garage", "Гараж", GcIconKind.Car),
        DeckDest("assistant", "Асистент", GcIconKind.Message),
        DeckDest("fuel", "Паливо", GcIconKind.Fuel),
        DeckDest("voice", "Голос", GcIconKind.Voice),
        DeckDest("receipts", "Чеки", GcIconKind.Receipt),
        DeckDest("media", "Медіа", GcIconKind.Media),
        DeckDest("search", "Пошук", GcIconKind.Search),
        DeckDest("notifications", "Сповіщення", GcIconKind.Bell),
        DeckDest("service", "Журнал ТО", GcIconKind.Wrench),
        DeckDest("shares", "Шерінг", GcIconKind.Share),
        DeckDest("b2b", "B2B", GcIconKind.Chart),
        DeckDest("deadlines", "Терміни", GcIconKind.Calendar),
        DeckDest("obd", "OBD", GcIconKind.Bolt),
        DeckDest("comfort", "Комфорт", GcIconKind.Comfort),
        DeckDest("suspension", "Підвіска", GcIconKind.ArrowUp),
        DeckDest("settings", "Налаштування", GcIconKind.Settings),
    )

    /**
     * associateBy keeps the last entry when two entries share an id, so ids here should be unique.
     */
    private val index: Map<String, DeckDest> = all.associateBy { it.id }

    /** The destination with this id, or null for an id the catalog does not list. */
    fun byId(id: String): DeckDest? = index[id]
}
