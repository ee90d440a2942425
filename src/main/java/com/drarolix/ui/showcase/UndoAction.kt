package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds scope and api, so callers pass only the UndoItem.
 */
private class UndoAction(private val scope: CoroutineScope, private val api: GcApi) : (UndoItem) -> Unit {
    override fun invoke(item: UndoItem) {
        undo(scope, api, item)
    }
}

/** The undo action an assistant bubble hands each of its [UndoItem]s; one that failed can be tried again. */
fun bubbleUndoAction(scope: CoroutineScope, api: GcApi): (UndoItem) -> Unit = UndoAction(scope, api)

/** Reverses [item]'s action: Busy while the call runs, then Undone, or Ready again when it fails. */
fun undo(scope: CoroutineScope, api: GcApi, item: UndoItem) {
    item.state = UndoState.Busy
    scope.launch {
        item.state = if (runCatching { api.undoTool(item.undo) }.isSuccess) UndoState.Undone else UndoState.Ready
    }
}
