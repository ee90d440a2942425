/*
 * Lets a user long-press and drag a tile to reorder DeckState's visible grid, which is four
 * columns wide. Each drag delta is added to a running offset. The tile's centre is then mapped to
 * a target cell, and the tile moves whenever that cell differs from its current index. The caller
 * shares draggingId and dragOffset: they are set when a drag starts and cleared when it ends or is
 * cancelled.
 */
package com.drarolix.ui.deck

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Long-press + drag a tile to a new position in the 4-column grid.
 * Cell size is measured in PX and pointer deltas are accumulated (Float math).
 */
suspend fun PointerInputScope.detectReorderDrag(
    dest: DeckDest,
    draggingId: MutableState<String?>,
    dragOffset: MutableState<Offset>,
    state: DeckState,
    cellWpx: Float,
    cellHpx: Float,
) {
    // Example with 100px cells: a tile at index 5 (column 1, row 1) dragged by (+60, 0) has its
    // centre at x 210, giving column 2 and target 6, clamped to the last visible index.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            draggingId.value = dest.id
            dragOffset.value = Offset.Zero
        },
        onDragEnd = {
            draggingId.value = null
            dragOffset.value = Offset.Zero
        },
        onDragCancel = {
            draggingId.value = null
            dragOffset.value = Offset.Zero
        },
        onDrag = { change, amount ->
            change.consume()
            dragOffset.value = dragOffset.value + amount

            val vis = state.visibleGrid
            val cur = vis.indexOfFirst { it.id == dest.id }
            if (cur < 0) return@detectDragGesturesAfterLongPress

            val col = cur % 4
            val row = cur / 4
            var absX = col * cellWpx + dragOffset.value.x
            var absY = row * cellHpx + dragOffset.value.y
            val cx = absX + cellWpx / 2f
            val cy = absY + cellHpx / 2f

            val tcol = (cx / cellWpx).toInt().coerceIn(0, 3)
            val trow = (cy / cellHpx).toInt().coerceAtLeast(0)
            var target = trow * 4 + tcol
            target = target.coerceIn(0, vis.size - 1)

            if (target != cur) {
                // Keep the tile under the finger after its base cell moves.
                val oldPos = Offset((cur % 4) * cellWpx, (cur / 4) * cellHpx)
                val newPos = Offset((target % 4) * cellWpx, (target / 4) * cellHpx)
                state.reorderVisible(dest.id, target)
                // Adding oldPos minus newPos, here (-100, 0), keeps the tile's drawn position
                // where it was, so later deltas continue from the finger instead of triggering
                // repeated moves.
                dragOffset.value = dragOffset.value + (oldPos - newPos)
            }
        },
    )
}
