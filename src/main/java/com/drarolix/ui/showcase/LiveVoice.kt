/*
 * Runs a voice-notes screen: a record button drives a three-state machine, Idle → Recording →
 * Transcribing → Idle, and a successful transcription reloads the note list, where each note is
 * shown as a card. Every card plays through one shared AudioPlayer. The screen records which note
 * owns that player in playingId, so only the owning card shows the pause state. Each card also
 * collects the player's position for word highlighting. Cards launch their own coroutines to fetch
 * audio, send to chat or delete. The player's lifetime is tied to a DisposableEffect, and any
 * recording is cancelled when the screen leaves.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.VoiceTranscriptDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.audio.AudioPlayer
import com.drarolix.ui.audio.AudioPlayerFactory
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.clickableNoRipple
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import com.drarolix.ui.voice.VoiceRecorder
import kotlinx.coroutines.launch

/**
 * Голосові нотатки: запис (мікрофон → розпізнавання), список найновіших зверху, програвання з
 * підсвіткою слова й перемоткою по тапу на слово, відправка в чат, видалення.
 */
@Composable
fun LiveVoice(api: GcApi, recorder: VoiceRecorder, audioFactory: AudioPlayerFactory, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Created once and kept across recompositions; every card plays through this single instance,
    // and playingId below records which note last started it.
    val player = remember { audioFactory.create() }
    DisposableEffect(player) { LiveVoicePlayerDisposable(player) }
    // Leaving the screen mid-recording lets the microphone go.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    // The player's flag alone cannot tell which card started playback, so it is always combined
    // with playingId.
    val isPlaying by player.isPlaying.collectAsState()
    // Holds the id of the note whose URL was last passed to play. It is not cleared when playback
    // ends, so a later tap on the same card resumes instead of starting again.
    var playingId by remember { mutableStateOf<String?>(null) }
    // While this is Transcribing, further mic taps do nothing (see onMic).
    var rec by remember { mutableStateOf(RecState.Idle) }
    // Error text shown in the danger colour under the mic button; it is cleared at the start of
    // each new recording attempt.
    var note by remember { mutableStateOf<String?>(null) }

    // The loader gets the transcripts sorted with LiveVoiceAgeComparator and passes the content
    // both the list and onReload, which the mic flow calls after a successful transcription.
    LiveLoader("Завантажую нотатки…", { api.transcripts().sortedWith(LiveVoiceAgeComparator()) }, modifier) { notes, onReload ->
        val onMic: () -> Unit = {
            when (rec) {
                RecState.Idle -> scope.launch {
                    note = null
                    // If the recorder reports it is unavailable, the short-circuit skips start().
                    // Either failure shows the same microphone-access message and leaves rec at
                    // Idle.
                    if (recorder.available && recorder.start()) rec = RecState.Recording
                    else note = "Немає доступу до мікрофона. Дозволь запис у налаштуваннях, щоб наговорити нотатку."
                }
                RecState.Recording -> scope.launch {
                    // Switching to Transcribing first blocks repeat taps and shows the spinner
                    // while stopping, encoding and uploading run.
                    rec = RecState.Transcribing
                    // A throw while stopping or encoding is turned into null, which is then
                    // handled like a failed transcription.
                    val audio = runCatching { recorder.stopAndEncode() }.getOrNull()
                    // The pair's first and second values are the two arguments to transcribeVoice.
                    // A call counts as done only if it returns without throwing; its result is
                    // discarded.
                    val done = audio != null && runCatching { api.transcribeVoice(audio.first, audio.second) }.isSuccess
                    // rec goes back to Idle on both outcomes, before the reload, so the button
                    // works again even after a failure.
                    rec = RecState.Idle
                    if (done) onReload() else note = "Не вдалося розпізнати запис. Спробуй ще раз."
                }
                // A tap during transcription does nothing; the button cannot cancel the upload.
                RecState.Transcribing -> Unit
            }
        }
        GcScreen {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl).padding(bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            ) {
                LiveHeader("ГОЛОС", "Нотатки", "Наговори — я перетворю це на текст.")
                MicButton(rec, onMic)
                note?.let { Text(it, color = c.danger, style = GcTheme.type.caption) }
                // LiveVoiceEmptyState(c) gives a composable that is remembered per colour set and
                // then invoked; it appears only when the list is empty.
                if (notes.isEmpty()) remember(c) { LiveVoiceEmptyState(c) }()
                // key(v.id) keeps each card's remembered state (audio URL, sent flag) with its
                // note when a reload changes the list.
                notes.forEach { v -> key(v.id) {
                    // When this card does not own the player, a tap starts fresh playback and
                    // takes ownership. When it does own it, a tap pauses if playing and resumes
                    // otherwise. Example: A is playing and B is tapped → playingId = B and
                    // play(B's url); tap B again → pause; once more → resume.
                    val toggle: (String) -> Unit = { url ->
                        when {
                            playingId != v.id -> { playingId = v.id; player.play(url) }
                            isPlaying -> player.pause()
                            else -> player.resume()
                        }
                    }
                    // The card counts as playing only when the player is playing and this note
                    // owns it. The two zeros fill the changed and defaults slots, and the result
                    // is invoked with the current composer.
                    LiveVoiceContentLambda(v, api, onReload, Modifier, player, isPlaying && playingId == v.id, toggle, 0, 0)
                        .invoke(currentComposer, 0)
                } }
            }
        }
    }
}

/**
 * Composes one note's card ([LiveVoiceCard]) into [composer]; the entry [LiveVoiceContentLambda]
 * calls. The compiler's [changed] and [defaults] are not needed here.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun liveVoiceContent(
    dto: VoiceTranscriptDto,
    api: GcApi,
    onReload: () -> Unit,
    modifier: Modifier,
    player: AudioPlayer,
    playing: Boolean,
    onPlayToggle: (String) -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer?,
    flags: Int,
) {
    // The card is called through the (Composer, Int) function shape with the caller's composer and
    // flags; a null composer makes the !! throw.
    val card: @Composable () -> Unit = { LiveVoiceCard(dto, api, onReload, modifier, player, playing, onPlayToggle) }
    (card as (Composer, Int) -> Unit)(composer!!, flags)
}

/** One note: play/pause, date and length, the words (tap one to hear it), send to chat, delete. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveVoiceCard(
    v: VoiceTranscriptDto,
    api: GcApi,
    onReload: () -> Unit,
    modifier: Modifier,
    player: AudioPlayer,
    playing: Boolean,
    onPlayToggle: (String) -> Unit,
) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    // Null until a URL is stored in it. Once it is set, taps go straight to onPlayToggle. It is
    // keyed on v.id, so a different note never reuses it.
    val audioUrl = remember(v.id) { mutableStateOf<String?>(null) }
    // Switches the button row to the sent caption. It is handed to sendVoiceToChat and held only
    // in composition, so it resets when the card leaves.
    val sent = remember(v.id) { mutableStateOf(false) }
    // Every card collects the shared player's position, including cards that are not playing. It
    // is passed with playing to VoiceWordsContent.
    val pos by player.positionSec.collectAsState()
    GcCardElevated(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(c.accentSoft)
                        .semantics { contentDescription = if (playing) "Пауза" else "Слухати" }
                        .clickableNoRipple {
                            val url = audioUrl.value
                            // With a URL already known, the tap goes straight to the shared
                            // toggle. Otherwise playVoiceCardAudio runs in the card's scope with
                            // the toggle, the note and the audioUrl state.
                            if (url != null) onPlayToggle(url) else scope.launch { playVoiceCardAudio(onPlayToggle, api, v, audioUrl) }
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, tint = c.accent) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(formatIsoDate(v.createdAt), color = c.fg, style = GcTheme.type.heading)
                    // Duration as m:ss, e.g. 125 s → 125/60 = 2 and 125%60 = 5 → "2:05"; a null
                    // duration shows a dash.
                    Text(v.durationSec?.let { "%d:%02d".format(it / 60, it % 60) } ?: "—", color = c.fgSubtle, style = GcTheme.type.caption)
                }
            }
            // With no word segments, the plain text is shown, or a placeholder if it is blank.
            // With segments, VoiceWordsContent lays out the words in a wrapping row.
            if (v.segments.isEmpty()) {
                Text(v.text.ifBlank { "Слів не розпізнано" }, color = c.fgMuted, style = GcTheme.type.body)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    VoiceWordsContent(v, playing, pos, c, audioUrl, scope, api, onPlayToggle, player)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                // After sending, the button is replaced by a caption, so the note cannot be sent
                // again from this card while it stays composed.
                if (sent.value) {
                    Text("Надіслано в чат", color = c.success, style = GcTheme.type.caption)
                } else {
                    GcButton("В чат", { scope.launch { sendVoiceToChat(api, v, sent) } }, variant = GcButtonVariant.Secondary,
                        leading = { GcIcon(GcIconKind.Message, tint = c.fgMuted, size = 14.dp) })
                }
                // Delete runs straight away with the note and onReload, with no confirmation step.
                GcButton("Видалити", { scope.launch { deleteVoiceTranscript(api, v, onReload) } }, variant = GcButtonVariant.Ghost,
                    leading = { GcIcon(GcIconKind.Trash, tint = c.danger, size = 14.dp) })
            }
        }
    }
}

/** The round record button: tap to start, tap again to stop and transcribe. */
@Composable
private fun MicButton(rec: RecState, onClick: () -> Unit) {
    val c = GcTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(if (rec == RecState.Recording) c.danger else c.accent)
                .semantics { contentDescription = "Мікрофон" }.clickableNoRipple(onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (rec == RecState.Transcribing) CircularProgressIndicator(color = c.fgOnAccent, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
            else GcIcon(GcIconKind.Voice, tint = c.fgOnAccent, size = 26.dp)
        }
        Text(
            when (rec) {
                RecState.Idle -> "Натисни, щоб записати"
                RecState.Recording -> "Запис… натисни, щоб зупинити"
                RecState.Transcribing -> "Розпізнаю…"
            },
            color = c.fgMuted, style = GcTheme.type.body,
        )
    }
}
