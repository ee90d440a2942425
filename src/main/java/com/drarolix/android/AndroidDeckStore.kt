/*
 * Saves and restores a deck layout of three string lists (grid order, dock pins and hidden ids) by
 * joining each into one comma-separated preference value and splitting it back on load.
 */
package com.drarolix.android

import android.content.Context
import android.content.SharedPreferences

import com.drarolix.ui.deck.DeckConfig
import com.drarolix.ui.deck.DeckStore

/** Android implementation of [DeckStore]. Persists the layout in the "gc_deck"
 * SharedPreferences file as comma-separated lists. */
class AndroidDeckStore(context: Context) : DeckStore {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "gc_deck", Context.MODE_PRIVATE,
    )

    override fun load(): DeckConfig? {
        // A missing grid key means nothing was ever saved, so load returns null, while missing
        // dock or hidden keys simply load as empty.
        val gridStr = prefs.getString(KEY_GRID, null) ?: return null
        // Blank pieces are dropped, so an empty list, which was saved as an empty string, loads as
        // an empty list instead of one blank entry.
        val grid   = gridStr.split(",").filter { it.isNotBlank() }
        val dock   = (prefs.getString(KEY_DOCK, "") ?: "").split(",").filter { it.isNotBlank() }
        val hidden = (prefs.getString(KEY_HIDDEN, "") ?: "")
            .split(",").filter { it.isNotBlank() }.toSet()
        return DeckConfig(grid, dock, hidden)
    }

    override fun save(config: DeckConfig) {
        prefs.edit()
            .putString(KEY_GRID,   config.gridOrder.joinToString(","))
            .putString(KEY_DOCK,   config.dockPins.joinToString(","))
            .putString(KEY_HIDDEN, config.hidden.joinToString(","))
            .apply()
    }

    private companion object {
        const val KEY_GRID   = "grid"
        const val KEY_DOCK   = "dock"
        const val KEY_HIDDEN = "hidden"
    }
}
