/*
 * Deletes the transcript on the server, ignoring any failure, then always calls onReload.
 */
package com.drarolix.ui.showcase

import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.net.GcApi

suspend fun deleteVoiceTranscript(api: GcApi, dto: VoiceTranscriptDto, onReload: () -> Unit) {
    runCatching { api.deleteTranscript(dto.id) }
    onReload()
}
