package com.drarolix.ui.deck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

// ── State holder ──
// Load from store once per store (default if nothing stored), then save every snapshot.

@Composable
fun rememberDeckState(store: DeckStore): DeckState {
    val state = remember(store) {
        DeckState(store.load() ?: DeckConfig.default, store)
    }
    // Restarts only with a new state, meaning a new store. Saves the first snapshot too, then each
    // change.
    LaunchedEffect(state) {
        snapshotFlow { state.snapshot() }.collect { cfg ->
            store.save(cfg)
        }
    }
    return state
}
