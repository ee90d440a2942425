package com.drarolix.ui.deck

/**
 * User-configurable deck state:
 * - [gridOrder]: destination ids in the grid's display order.
 * - [dockPins]: ordered ids rendered in the bottom dock (max [MAX_PINS]).
 * - [hidden]: ids hidden from the deck.
 */
data class DeckConfig(
    val gridOrder: List<String>,
    val dockPins: List<String>,
    val hidden: Set<String>,
) {
    companion object {
        const val MAX_PINS = 4
        /**
         * The four default pins fill MAX_PINS exactly. The grid starts in DeckCatalog.all order,
         * with nothing hidden.
         */
        val default = DeckConfig(
            gridOrder = DeckCatalog.all.map { it.id },
            dockPins = listOf("cockpit", "garage", "assistant", "fuel"),
            hidden = emptySet()
        )
    }
}
