package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Client-side filter: folder chip + text query on filename/caption.
internal fun visibleFor(items: List<MediaDto>, query: String, folder: String?): List<MediaDto> =
    items.filter { m ->
        val queryPasses = query.isBlank() ||
            m.filename.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT)) ||
            (m.caption ?: "").lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT))
        if (!queryPasses) return@filter false
        // A null folder means no folder filter; "★" selects favorites instead of a folder name.
        when (folder) {
            null -> true
            "★" -> m.favorite
            else -> folder in m.folders
        }
    }

// Closes the move dialog and moves the selected assets into the chosen folder.
private fun moveSelectedTo(
    scope: CoroutineScope,
    movingTo: MutableState<Boolean>,
    selected: SnapshotStateList<MediaDto>,
    onReload: () -> Unit,
    items: List<MediaDto>,
    api: GcApi,
    selecting: MutableState<Boolean>,
    name: String
) {
    movingTo.value = false
    scope.launch {
        // Filtering items rather than iterating selected keeps the list's order and skips selected
        // entries no longer in items; calls run one at a time.
        items.filter { it in selected }.forEach { api.addToFolder(it.id, name) }
        // Reached only after every addToFolder call returns.
        selected.clear()
        selecting.value = false
        onReload()
    }
}
