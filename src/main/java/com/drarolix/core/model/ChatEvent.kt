/*
 * Sealed chat event types, so a when over ChatEvent can cover all five cases exhaustively.
 */
package com.drarolix.core.model

sealed interface ChatEvent {
    data class Started(val streamId: String?) : ChatEvent
    data class Delta(val text: String) : ChatEvent
    data class ToolStarted(val name: String) : ChatEvent
    /**
     * The undo argument defaults to null and may be omitted.
     */
    data class ToolDone(val name: String, val ok: Boolean, val undo: ToolUndo? = null) : ChatEvent
    data object Done : ChatEvent
}
