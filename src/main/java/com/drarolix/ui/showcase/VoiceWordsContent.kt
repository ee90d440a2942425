/*
 * Shows each word of a transcript as tappable text in a flow row and highlights the word whose
 * time span holds the playback position. A tap plays audio from that word. The audio URL is kept
 * in the shared audioUrl state: it is fetched through the API on the first tap and reused by later
 * taps. onPlayToggle starts playback and the player seeks to the word.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.model.WordTimingDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.audio.AudioPlayer
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Transcript words; tapping a word fetches the audio URL if needed and seeks to the word's start.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.VoiceWordsContent(
    v: VoiceTranscriptDto,
    playing: Boolean,
    pos: Double,
    c: GcColors,
    audioUrl: MutableState<String?>,
    scope: CoroutineScope,
    api: GcApi,
    onPlayToggle: (String) -> Unit,
    player: AudioPlayer?
) {
    v.segments.forEach { w: WordTimingDto ->
        val active = playing && pos >= w.start && pos < w.end
        Text(
            w.word,
            modifier = Modifier.clickableNoRipple(onClick = remember(audioUrl, scope, api, v, onPlayToggle, player, w, playing) {
                {
                    val url = audioUrl.value
                    if (url == null) {
                        scope.launch {
                            // Both a null mediaId and a failed request end up as null here, and
                            // the tap then does nothing.
                            val u = runCatching { api.mediaDownloadUrl(v.mediaId!!) }.getOrNull()
                            if (u != null) {
                                // Only the first fetch to land starts playback; a later one (a
                                // second tap meanwhile) only seeks, as a tap with the URL cached.
                                val first = audioUrl.value == null
                                audioUrl.value = u
                                if (first) onPlayToggle(u)
                                player?.seekTo(w.start)
                            }
                        }
                    } else {
                        if (!playing) onPlayToggle(url)
                        player?.seekTo(w.start)
                    }
                }
            }),
            color = if (active) c.accent else c.fg,
            style = GcTheme.type.body,
        )
    }
}
