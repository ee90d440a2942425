/*
 * Asks the server to send a transcript to chat and sets sent to true only when the call succeeds;
 * a failure is swallowed and leaves sent as it was.
 */
package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState

import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.net.GcApi

suspend fun sendVoiceToChat(api: GcApi, dto: VoiceTranscriptDto, sent: MutableState<Boolean>) {
    runCatching { api.voiceSendToChat(dto.id) }.onSuccess { sent.value = true }
}
