/*
 * Shows at most one centered chip under the chat list: a stop chip while a reply is being sent and
 * its stream id is known, or a regenerate chip once sending has ended, a chat exists and some
 * assistant message has non-blank text. The chip lambdas are remembered per scope and api, and
 * they pass the MutableState holders rather than their current values.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

/** LazyColumn item content that renders the stop/regenerate stream chips. */
internal class LiveActionsItem(
    private val scope: CoroutineScope,
    private val api: GcApi,
    private val messages: SnapshotStateList<UiMsg>,
    private val sending: MutableState<Boolean>,
    private val streamId: MutableState<String?>,
    private val chatId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Mid-gen controls or a post-completion action (only when not sending).
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Sending alone is not enough, because the stream id stays null until a Started event
            // sets it.
            if (sending.value && streamId.value != null) {
                val stop = remember(scope, api) { { stopStream(streamId, scope, api) } }
                StreamChip("Зупинити генерацію", stop)
            } else if (!sending.value && chatId.value != null &&
                messages.any { it.role == "assistant" && it.text.isNotBlank() }
            ) {
                // This branch requires that nothing is being sent, so a regenerate cannot start
                // while a stream is active.
                val regenerate = remember(scope, api) { { regenerate(scope, chatId, sending, messages, api) } }
                StreamChip("Регенерувати відповідь", regenerate)
            }
        }
    }
}
