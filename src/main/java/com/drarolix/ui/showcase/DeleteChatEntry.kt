package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.drarolix.core.model.ChatSummaryDto
import com.drarolix.core.net.GcApi

/** Удаление чата: убираем из локальной истории, при удалении текущего – новый чат. */
suspend fun deleteChatEntry(
    id: String,
    api: GcApi,
    history: MutableState<List<ChatSummaryDto>>,
    chatId: MutableState<String?>,
    messages: SnapshotStateList<UiMsg>,
    input: MutableState<String>,
) {
    // A failed server delete keeps the chat in local history, as the server still holds it.
    if (runCatching { api.deleteChat(id) }.isFailure) return
    writeHistory(history, readHistory(history).filterNot { it.id == id })
    // The reset runs only when the deleted chat is the open one.
    if (readChatId(chatId) == id) newChat(messages, chatId, input)
}
