package com.drarolix.ui.showcase

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drarolix.core.model.ChatSummaryDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

/**
 * LazyColumn item content that renders one live message: a user bubble, or an assistant bubble
 * with an undo action and, when the message has an id, a branch action.
 */
internal class LiveMessageItem(
    private val messages: SnapshotStateList<UiMsg>,
    private val scope: CoroutineScope,
    private val api: GcApi,
    private val chatId: MutableState<String?>,
    private val showHistory: MutableState<Boolean>,
    private val history: MutableState<List<ChatSummaryDto>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // i must be a valid index into messages when this item is composed.
        val m = messages[i]
        // Any role other than "user" is rendered as an assistant bubble.
        if (m.role == "user") UserBubbleLive(m.text) else {
            val onUndo = remember(scope, api) { bubbleUndoAction(scope, api) }
            // A blank id gives no branch action, so no branch is offered for that message.
            val branch: (() -> Unit)? = if (m.id.isNotBlank()) {
                // Keyed on m, so a new copy of the message produces a new lambda with its current
                // id.
                remember(scope, api, m) {
                    { liveAssistantBranch(scope, chatId, api, showHistory, history, m.id) }
                }
            } else null
            AssistantBubbleLive(m, onUndo = onUndo, onBranch = branch)
        }
    }
}
