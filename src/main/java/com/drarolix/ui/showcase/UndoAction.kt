package com.drarolix.ui.showcase

import com.drarolix.core.net.GcApi

import kotlinx.coroutines.CoroutineScope

/**
 * Binds scope and api, so callers pass only the UndoItem.
 */
private class UndoAction(private val scope: CoroutineScope, private val api: GcApi) : (UndoItem) -> Unit {
    override fun invoke(e: UndoItem) {
        undo(scope, api, e)
    }
}
