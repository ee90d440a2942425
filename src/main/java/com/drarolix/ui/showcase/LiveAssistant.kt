/*
 * Runs a live chat screen whose state lives in remembered MutableState holders and a
 * SnapshotStateList inside LiveAssistant. Top-level functions receive those holders and change
 * them from coroutines in the screen's scope. A question goes through ask to send, which appends a
 * user bubble and an empty assistant bubble, creates the chat on first use and collects the stream
 * into that bubble by index. regenerate, stopStream and liveAssistantBranch act on the same
 * chatId, messages and sending holders. The sending flag serialises everything that rewrites the
 * conversation, and the history panel reloads from the backend each time it opens.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ChatSummaryDto
import com.drarolix.core.net.ChatUpdatedAtDescComparator
import com.drarolix.core.net.DEFAULT_CHAT_MODEL
import com.drarolix.core.net.GcApi
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcChip
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcListRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Асистент: розмова з відповіддю, що приходить потоком (дельти, інструменти, undo), зупинка й
 * регенерація, гілка від повідомлення; історія чатів (найновіші зверху): відкрити, перейменувати,
 * видалити. [question] — текст із композера дека: екран надсилає його й очищує через [onQuestion].
 */
@Composable
fun LiveAssistant(api: GcApi, question: String, onQuestion: (String) -> Unit, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // send and regenerate write replies into this list by index. For that reason ask, the header
    // buttons and onOpen all check sending before they add to, clear or replace it.
    val messages = remember { mutableStateListOf<UiMsg>() }
    // Stays null until the first send creates a chat. newChat sets it back to null, and openChat
    // sets it to the opened chat.
    val chatId = remember { mutableStateOf<String?>(null) }
    // Handed to the stream collector. It is set back to null when a turn fails, and stopStream
    // does nothing while it is null.
    val streamId = remember { mutableStateOf<String?>(null) }
    // send and regenerate set this to true before launching and set it back to false when their
    // coroutine ends.
    val sending = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val showHistory = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<List<ChatSummaryDto>>(emptyList()) }
    // Holds the chat whose title is being edited in the history list. A null value means that no
    // row is in edit mode.
    val renaming = remember { mutableStateOf<ChatSummaryDto?>(null) }
    val list = rememberLazyListState()

    // Sends the trimmed text, so "  hi " goes out as "hi". It also empties the input and closes
    // the history panel.
    val ask: (String) -> Unit = { text ->
        // One turn at a time: the stream folds into the last bubble by its index.
        if (text.isNotBlank() && !sending.value) {
            input.value = ""
            showHistory.value = false
            send(scope, api, text.trim(), chatId, history, sending, messages, streamId)
        }
    }
    // The composer's question is asked once the screen is free, then handed back cleared.
    LaunchedEffect(question, sending.value) {
        // Because sending is a key, a question that arrives during a turn waits. Once sending
        // drops back to false the effect restarts and asks it. onQuestion("") then makes the
        // question key blank, so the same text is not asked twice.
        if (question.isNotBlank() && !sending.value) {
            ask(question)
            onQuestion("")
        }
    }
    LaunchedEffect(showHistory.value) {
        // On failure the previous list stays in place. The result is re-sorted here instead of
        // being trusted in backend order.
        if (showHistory.value) runCatching { api.chats() }.onSuccess { writeHistory(history, it.sortedWith(ChatUpdatedAtDescComparator())) }
    }
    // Index messages.size is the actions item placed after the last message, so the list scrolls
    // to its very end. It runs only when the count changes, not while streamed text grows inside a
    // bubble.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.size) }

    // Both item builders capture the state holders themselves rather than their current values, so
    // they see every update without being rebuilt; only a new scope or api recreates them.
    val messageItem = remember(scope, api) { LiveMessageItem(messages, scope, api, chatId, showHistory, history) }
    val actionsItem = remember(scope, api) { LiveActionsItem(scope, api, messages, sending, streamId, chatId) }

    GcScreen(modifier) {
        Column(Modifier.fillMaxSize().padding(GcSpace.xl).padding(bottom = 120.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("АСИСТЕНТ", color = c.accent, style = GcTheme.type.caption)
                    Text("Механік", color = c.fg, style = GcTheme.type.title)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    // Shows the model name after the first '/', so "vendor/model" shows "model". A
                    // name with no slash is shown whole.
                    GcChip(DEFAULT_CHAT_MODEL.substringAfter('/'))
                    // History, opening a chat and a new chat wait for the running turn, which writes into messages.
                    HeaderButton(GcIconKind.Message, "Історія") { if (!sending.value) showHistory.value = !showHistory.value }
                    HeaderButton(GcIconKind.Plus, "Нова розмова") {
                        if (!sending.value) {
                            newChat(messages, chatId, input)
                            showHistory.value = false
                        }
                    }
                }
            }
            Spacer(Modifier.height(GcSpace.lg))

            // weight(1f) gives this area all the height left between the header and the input bar,
            // which keeps the bar at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (showHistory.value) {
                    ChatHistoryList(
                        readHistory(history),
                        renaming.value,
                        onSaveTitle = { ch, title -> scope.launch { renameChatEntry(api, ch, title, history, renaming) } },
                        onOpen = { id ->
                            if (!sending.value) {
                                showHistory.value = false
                                scope.launch { openChat(api, id, chatId, messages) }
                            }
                        },
                        onRename = { writeRenaming(renaming, it) },
                        onDelete = { id -> scope.launch { deleteChatEntry(id, api, history, chatId, messages, input) } },
                    )
                } else if (messages.isEmpty()) {
                    GcEmptyState(
                        GcIconKind.Sparkles, "Запитай про своє авто",
                        "Пробіг, заправки, нагадування, документи — я знайду або запишу.",
                        Modifier.padding(top = GcSpace.huge),
                    )
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = list,
                        verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
                    ) {
                        // Items are addressed by index with no key, which matches how send and
                        // regenerate address bubbles.
                        items(messages.size) { i -> messageItem(this, i) }
                        item { actionsItem(this) }
                    }
                }
            }

            Spacer(Modifier.height(GcSpace.md))
            // Going through ask means a blank field or a tap during a turn sends nothing.
            ChatInputBar(input.value, { input.value = it }, onSend = { ask(input.value) })
        }
    }
}

/** Sends [text]: the chat is created on the first question, the answer streams into a new bubble. */
private fun send(
    scope: CoroutineScope,
    api: GcApi,
    text: String,
    chatId: MutableState<String?>,
    history: MutableState<List<ChatSummaryDto>>,
    sending: MutableState<Boolean>,
    messages: SnapshotStateList<UiMsg>,
    streamId: MutableState<String?>,
) {
    // The flag is set synchronously, before the coroutine starts, so a second ask in the same
    // frame is already rejected.
    sending.value = true
    messages += UiMsg("user", text)
    messages += UiMsg("assistant", "", streaming = true)
    // ai points at the empty assistant bubble just added. It stays valid only as long as nothing
    // removes or inserts bubbles before the turn ends.
    val ai = messages.lastIndex
    scope.launch {
        runCatching {
            // The chat is created on the first question only. The new summary goes to the top of
            // the local history, so it shows without a reload.
            val id = readChatId(chatId) ?: api.createChat().also {
                chatId.value = it.id
                writeHistory(history, listOf(it) + readHistory(history))
            }.id
            api.streamChat(id, text).collect(LiveChatEventCollector(messages, ai, streamId))
        }.onFailure {
            // A failed turn keeps what arrived; the regenerate chip then asks again.
            val cur = messages[ai]
            // Partial streamed text is kept as it is. Only an empty bubble gets the failure
            // message, and streaming=false stops the pulse in either case.
            messages[ai] = cur.copy(text = cur.text.ifBlank { "Не вдалося отримати відповідь." }, streaming = false)
            streamId.value = null
        }
        // runCatching catches the failure, so this line runs after both success and failure and
        // always frees the screen.
        sending.value = false
    }
}

/** Loads chat [id]'s messages into the conversation. */
private suspend fun openChat(api: GcApi, id: String, chatId: MutableState<String?>, messages: SnapshotStateList<UiMsg>) {
    // If loading fails the function returns before touching any state, so the current conversation
    // and chat id stay as they were.
    val loaded = runCatching { api.chatMessages(id) }.getOrNull() ?: return
    chatId.value = id
    messages.clear()
    // Server ids and citations are copied into each bubble alongside the role and text.
    messages += loaded.map { UiMsg(it.role, it.content, id = it.id, citations = it.citations) }
}

/** Asks the backend to stop the running stream; its end then arrives as [com.drarolix.core.model.ChatEvent.Done]. */
fun stopStream(streamId: MutableState<String?>, scope: CoroutineScope, api: GcApi) {
    val id = streamId.value ?: return
    // Errors are dropped. The UI state is settled by the stream's own end event, not by this call.
    scope.launch { runCatching { api.stopChatStream(id) } }
}

/** Answers the chat's last question again, in place of the last answer. */
fun regenerate(
    scope: CoroutineScope,
    chatId: MutableState<String?>,
    sending: MutableState<Boolean>,
    messages: SnapshotStateList<UiMsg>,
    api: GcApi,
) {
    val id = readChatId(chatId) ?: return
    // Picks the last assistant bubble, whether it was streamed or loaded.
    val ai = messages.indexOfLast { it.role == "assistant" }
    val old = messages[ai]
    sending.value = true
    // The bubble is swapped for an empty streaming one so the pulse shows. old is kept so it can
    // be put back.
    messages[ai] = UiMsg("assistant", "", streaming = true)
    scope.launch {
        val m = runCatching { api.regenerateChat(id) }.getOrNull()
        // The reply arrives whole, not streamed. On failure the previous answer is restored
        // unchanged.
        messages[ai] = if (m != null) UiMsg("assistant", m.content, id = m.id, citations = m.citations) else old
        sending.value = false
    }
}

/** Branches chat [chatId] at [messageId] into a new chat, shown at the top of the opened history. */
fun liveAssistantBranch(
    scope: CoroutineScope,
    chatId: MutableState<String?>,
    api: GcApi,
    showHistory: MutableState<Boolean>,
    history: MutableState<List<ChatSummaryDto>>,
    messageId: String,
) {
    val id = readChatId(chatId) ?: return
    scope.launch {
        runCatching { api.branchChat(id, messageId) }.onSuccess {
            // Any existing entry with the same id is removed first, so the branch appears once, at
            // the top.
            writeHistory(history, listOf(it) + readHistory(history).filterNot { ch -> ch.id == it.id })
            // Opening the panel also restarts the history effect, which reloads and re-sorts the
            // list whenever that request succeeds.
            showHistory.value = true
        }
    }
}

/**
 * These plain accessors read and write the holders directly, so Compose tracks them the same as
 * direct use of .value.
 */
fun readHistory(history: MutableState<List<ChatSummaryDto>>): List<ChatSummaryDto> = history.value

fun writeHistory(history: MutableState<List<ChatSummaryDto>>, value: List<ChatSummaryDto>) {
    history.value = value
}

fun readChatId(chatId: MutableState<String?>): String? = chatId.value

fun writeRenaming(renaming: MutableState<ChatSummaryDto?>, value: ChatSummaryDto?) {
    renaming.value = value
}

/** An empty conversation: no chat until the next question creates one. */
fun newChat(messages: SnapshotStateList<UiMsg>, chatId: MutableState<String?>, input: MutableState<String>) {
    messages.clear()
    // With no chat id, the next send creates a fresh chat on the backend.
    chatId.value = null
    input.value = ""
}

/** The user's bubble in the live chat, as the showcase draws it. */
@Composable
fun UserBubbleLive(text: String) = UserBubble(text)

/**
 * An assistant reply: the tools it ran, the text (a pulse while it is still empty), sources, the
 * reversible actions with their undo chips ([onUndo] runs one), and a branch action when given.
 */
@Composable
fun AssistantBubbleLive(m: UiMsg, onUndo: (UndoItem) -> Unit, onBranch: (() -> Unit)?) {
    val c = GcTheme.colors
    AssistantMessage {
        if (m.tools.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.xs)) { m.tools.forEach { ToolPill(it) } }
        }
        // The pulse text shows only while the bubble is both blank and streaming. A finished empty
        // reply shows empty text.
        if (m.text.isBlank() && m.streaming) Text("Думаю…", color = c.fgFaint, style = GcTheme.type.body)
        else Text(m.text, color = c.fg, style = GcTheme.type.body)
        m.citations.forEach { CitationChip("${it.label} ${it.title}") }
        m.undos.forEach { u ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                Text(u.label, color = c.fgMuted, style = GcTheme.type.caption)
                when (u.state) {
                    // Only Ready is tappable. Busy and Undone show status only and ignore taps.
                    UndoState.Ready -> Box(Modifier.clickableNoRipple { onUndo(u) }) { UndoChip("Скасувати") }
                    UndoState.Busy -> UndoChip("Скасовую…")
                    UndoState.Undone -> Text("Скасовано", color = c.fgFaint, style = GcTheme.type.caption)
                }
            }
        }
        // The branch action is shown only when the caller passes onBranch.
        if (onBranch != null) {
            Text("Гілка звідси", color = c.accent, style = GcTheme.type.caption, modifier = Modifier.clickableNoRipple(onBranch))
        }
    }
}

/** A pill under the conversation: stop the generation, regenerate the answer. */
@Composable
fun StreamChip(label: String, onClick: () -> Unit) {
    val c = GcTheme.colors
    // Clipping before background and border makes both follow the pill shape. Placing clickable
    // before padding makes the whole padded pill the tap target.
    Row(
        Modifier.clip(GcRadius.pill).background(c.surfaceRaised).border(1.dp, c.lineStrong, GcRadius.pill)
            .clickableNoRipple(onClick).padding(horizontal = GcSpace.md, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon is always Refresh, whatever the label says.
        GcIcon(GcIconKind.Refresh, tint = c.fgMuted, size = 13.dp)
        Text(label, color = c.fgMuted, style = GcTheme.type.caption)
    }
}

@Composable
private fun HeaderButton(icon: GcIconKind, label: String, onClick: () -> Unit) {
    val c = GcTheme.colors
    // The contentDescription gives this icon-only button a spoken label.
    Box(
        Modifier.size(36.dp).clip(GcRadius.md).background(c.surfaceRaised).border(1.dp, c.line, GcRadius.md)
            .semantics { contentDescription = label }.clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) { GcIcon(icon, tint = c.fgMuted, size = 16.dp) }
}

/** Past chats, newest first: a tap opens one; pencil and bin rename ([renaming] edits in place) and delete it. */
@Composable
private fun ChatHistoryList(
    chats: List<ChatSummaryDto>,
    renaming: ChatSummaryDto?,
    onSaveTitle: (ChatSummaryDto, String) -> Unit,
    onOpen: (String) -> Unit,
    onRename: (ChatSummaryDto) -> Unit,
    onDelete: (String) -> Unit,
) {
    val c = GcTheme.colors
    // An empty list shows the empty state and returns early, without building a LazyColumn.
    if (chats.isEmpty()) {
        GcEmptyState(GcIconKind.Message, "Ще немає розмов", "Постав перше питання — розмова з'явиться тут.")
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keying rows by id ties each row's remembered state, including the title being edited, to
        // its chat when the list reorders.
        items(chats, key = { it.id }) { ch ->
            if (renaming?.id == ch.id) {
                // The edit field starts from the chat's current title and keeps its text across
                // recompositions of the same chat.
                val title = remember(ch.id) { mutableStateOf(ch.title) }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = GcSpace.sm),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                ) {
                    GcTextField("Назва розмови", title.value, { title.value = it }, Modifier.weight(1f))
                    // Blank titles are ignored, and the saved title is trimmed. This row does not
                    // clear renaming itself.
                    GcButton("Зберегти", { if (title.value.isNotBlank()) onSaveTitle(ch, title.value.trim()) })
                }
                // Skips the normal row for the chat in edit mode, so only the editor is shown for
                // it.
                return@items
            }
            GcListRow(
                ch.title,
                Modifier.clickableNoRipple(ChatOpenAction(onOpen, ch)),
                subtitle = formatIsoDate(ch.updatedAt),
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                        Box(Modifier.semantics { contentDescription = "Перейменувати" }.clickableNoRipple(ChatRenameAction(onRename, ch))) {
                            GcIcon(GcIconKind.Pencil, tint = c.fgMuted, size = 16.dp)
                        }
                        Box(Modifier.semantics { contentDescription = "Видалити" }.clickableNoRipple(ChatDeleteAction(onDelete, ch))) {
                            GcIcon(GcIconKind.Trash, tint = c.danger, size = 16.dp)
                        }
                    }
                },
            )
        }
    }
}

/** The pill field with the round send arrow, as in the showcase. */
@Composable
private fun ChatInputBar(value: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    val c = GcTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Box(
            Modifier.weight(1f).clip(GcRadius.pill).background(c.surfaceRaised).border(1.dp, c.lineStrong, GcRadius.pill)
                .padding(horizontal = GcSpace.lg, vertical = 14.dp),
        ) {
            // The Box stacks its children, so this hint sits under the text field. It is drawn
            // only while the value is empty.
            if (value.isEmpty()) Text("Запитай про своє авто…", color = c.fgFaint, style = GcTheme.type.body)
            BasicTextField(
                value, onValueChange, Modifier.fillMaxWidth(),
                textStyle = GcTheme.type.body.copy(color = c.fg), cursorBrush = SolidColor(c.accent),
            )
        }
        // Send is a separate 48dp round button, whose tap calls onSend as given.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .background(Brush.verticalGradient(listOf(c.accentHover, c.accent)))
                .semantics { contentDescription = "Надіслати" }.clickableNoRipple(onSend),
            contentAlignment = Alignment.Center,
        ) { GcIcon(GcIconKind.ArrowUp, tint = c.fgOnAccent, size = 18.dp) }
    }
}
