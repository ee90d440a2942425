/*
 * Adds one folder name to each selected media item, one update call per id, then leaves selection
 * mode and reloads.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi

internal suspend fun applyFolderToSelected(
    selected: SnapshotStateList<String>,
    onReload: () -> Unit,
    items: List<MediaDto>,
    api: GcApi,
    name: String,
    selecting: MutableState<Boolean>,
) {
    // Copies the selection, since it is cleared once the loop finishes.
    val ids = selected.toList()
    ids.forEach { id ->
        val dto = items.find { it.id == id }
        // An id missing from items starts with no folders. distinct drops a repeat, so [a, b] plus
        // b stays [a, b].
        val cur = dto?.folders ?: emptyList()
        // A failed update for one item does not stop the remaining ones.
        runCatching { api.updateMediaMeta(id, folders = (cur + name).distinct()) }
    }
    selected.clear()
    selecting.value = false
    onReload()
}
