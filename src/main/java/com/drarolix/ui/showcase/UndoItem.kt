/*
 * Pairs a ToolUndo with an observable undo state and a fixed label picked from its kind.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drarolix.core.model.ToolUndo

/** One reversible action with its own undo lifecycle. */
class UndoItem(val undo: ToolUndo) {
    /**
     * Backed by Compose state, so UI reading it recomposes on change; starts Ready.
     */
    var state by mutableStateOf(UndoState.Ready)
    /**
     * Computed once at construction; any unlisted kind gets the generic label.
     */
    val label: String = when (undo.kind) {
        "fuel_transaction" -> "Заправку додано"
        "deadline" -> "Дедлайн додано"
        "calendar_event" -> "Подію додано"
        "odometer" -> "Пробіг оновлено"
        else -> "Дію виконано"
    }
}
