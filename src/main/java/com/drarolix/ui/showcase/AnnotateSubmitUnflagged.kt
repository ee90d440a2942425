/*
 * Saves the drawn annotation strokes without the flag by passing every argument unchanged to
 * annotateSaveStrokes with flagged = false.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.drarolix.core.model.MediaDto
import com.drarolix.core.net.GcApi

internal suspend fun annotateSubmitUnflagged(
    url: String,
    strokes: SnapshotStateList<List<Offset>>,
    media: MediaDto,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: GcApi,
    canvasSize: MutableState<IntSize>,
) {
    // This differs from annotateSubmitFlagged only in the flagged value. The canvas size, saving
    // and error states and onDone are handed through for annotateSaveStrokes to use.
    annotateSaveStrokes(
        url = url,
        strokes = strokes,
        media = media,
        onDone = onDone,
        saving = saving,
        error = error,
        api = api,
        canvasSize = canvasSize,
        flagged = false,
    )
}
