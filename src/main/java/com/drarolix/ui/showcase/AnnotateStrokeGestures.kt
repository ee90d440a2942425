/*
 * Turns drag gestures into freehand strokes. The stroke being drawn lives in current and grows by
 * one point per drag event, then moves into strokes when the drag ends.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectAnnotateStrokes(
    current: MutableState<List<Offset>>,
    strokes: SnapshotStateList<List<Offset>>,
) {
    // A drag with no movement leaves a single point and is dropped on end. A cancelled drag
    // discards its partial stroke instead of saving it.
    detectDragGestures(
        onDragStart = { pos -> current.value = listOf(pos) },
        onDragEnd = {
            if (current.value.size > 1) strokes.add(current.value)
            current.value = emptyList()
        },
        onDragCancel = { current.value = emptyList() },
        onDrag = { change, _ ->
            change.consume()
            current.value = current.value + change.position
        },
    )
}
