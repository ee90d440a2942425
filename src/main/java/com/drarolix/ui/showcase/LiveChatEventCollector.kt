/*
 * Applies each streamed chat event to the assistant message at a fixed list index by replacing the
 * element with an updated copy. Started records the stream id, and Done clears it and ends
 * streaming, which changes the chips in the actions row.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drarolix.core.model.ChatEvent
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that folds each [ChatEvent] into [messages] at [aiIndex]. */
internal class LiveChatEventCollector(
    private val messages: SnapshotStateList<UiMsg>,
    private val aiIndex: Int,
    private val streamId: MutableState<String?>,
) : FlowCollector<ChatEvent> {
    override suspend fun emit(value: ChatEvent) {
        val cur = messages[aiIndex]
        when (value) {
            is ChatEvent.Started -> streamId.value = value.streamId
            is ChatEvent.Delta -> messages[aiIndex] = cur.copy(text = cur.text + value.text)
            is ChatEvent.ToolStarted -> messages[aiIndex] = cur.copy(tools = cur.tools + value.name)
            is ChatEvent.ToolDone -> value.undo?.let { cur.undos += UndoItem(it) }
            is ChatEvent.Done -> {
                messages[aiIndex] = cur.copy(streaming = false)
                streamId.value = null
            }
        }
    }
}
