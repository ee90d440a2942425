package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.model.ChatSummaryDto
import com.drarolix.core.net.GcApi

/** Переименование: вызов API, локально – обновляем название в списке истории. */
suspend fun renameChatEntry(
    api: GcApi,
    chat: ChatSummaryDto,
    title: String,
    history: MutableState<List<ChatSummaryDto>>,
    renaming: MutableState<ChatSummaryDto?>,
) {
    // A failed server rename keeps the editor open with the typed title and the list's old one.
    if (runCatching { api.renameChat(chat.id, title) }.isFailure) return
    writeHistory(history, readHistory(history).map { if (it.id == chat.id) it.copy(title = title) else it })
    // Sets renaming to null once the list holds the new title.
    writeRenaming(renaming, null)
}
