package com.drarolix.ui.showcase

import androidx.compose.runtime.MutableState
import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.net.GcApi
import kotlinx.coroutines.CoroutineScope

/** Resolves the playback URL for the transcript's media, stores it and passes it to [onPlayToggle]; failures are ignored. */
suspend fun CoroutineScope.playVoiceCardAudio(
    onPlayToggle: (String) -> Unit,
    api: GcApi,
    dto: VoiceTranscriptDto,
    audioUrl: MutableState<String?>,
) {
    // A null mediaId makes !! throw inside runCatching, so playing a card without media silently
    // does nothing.
    runCatching { api.mediaDownloadUrl(dto.mediaId!!) }.getOrNull()?.let {
        audioUrl.value = it
        onPlayToggle(it)
    }
}
