/*
 * Tests the voice notes screen with the app's AndroidVoiceRecorder and AndroidAudioPlayer running
 * on MicStandIn and PlayerStandIn under Robolectric. show() installs both and shows LiveVoice with
 * a factory that stores every player it builds in `player`, so tests can read its state. note()
 * creates a transcript directly through the api from a generated WAV, so the playback, chat and
 * delete tests start with a note that has segments. Player callbacks arrive on the main looper,
 * which the compose clock does not run, so tests idle that looper by hand.
 */
package com.drarolix.ui.showcase

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drarolix.android.audio.AndroidAudioPlayer
import com.drarolix.android.voice.AndroidVoiceRecorder
import com.drarolix.core.net.StandIn
import com.drarolix.stubs.audio.MicStandIn
import com.drarolix.stubs.audio.PlayerStandIn
import com.drarolix.ui.audio.AudioPlayerFactory
import com.drarolix.ui.theme.DraroLixTheme
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Voice notes against the stand-in backend, with the microphone and player stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveVoiceTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = runBlocking { StandIn.account().first }
    /**
     * One recorder for each test; the denied-microphone test replaces its permission request
     * before show().
     */
    private val recorder = AndroidVoiceRecorder(app)
    /**
     * Null until the screen first asks the factory for a player.
     */
    private var player: AndroidAudioPlayer? = null

    private fun show() {
        MicStandIn.install()
        PlayerStandIn.install()
        // Each player the screen creates replaces the previous one in `player`, so tests see the
        // latest one.
        val factory = object : AudioPlayerFactory { override fun create() = AndroidAudioPlayer().also { player = it } }
        rule.setContent { DraroLixTheme("dark") { LiveVoice(api, recorder, factory) } }
    }

    /**
     * Matches by substring and waits 8 s unless a longer limit is given.
     */
    private fun waitFor(text: String, ms: Long = 8_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A note from a 16 kHz WAV: half a second of silence around each of two tones. */
    private fun note() = runBlocking {
        val pcm = ByteArrayOutputStream()
        // Five parts of 0.5, 0.4, 0.3, 0.5 and 0.3 s, 2.0 s or 32,000 samples in total. Zero
        // amplitude gives silence, and the tones at k = 1 and 3 play at 400 + 500k Hz, that is 900
        // Hz and 1900 Hz.
        listOf(0.0 to 0.5, 0.6 to 0.4, 0.0 to 0.3, 0.7 to 0.5, 0.0 to 0.3).forEachIndexed { k, (amp, sec) ->
            for (i in 0 until (sec * 16000).toInt()) {
                val v = (amp * 32767 * sin(2 * PI * (400 + 500 * k) * i / 16000)).toInt()
                // 16-bit little-endian: the low byte first, then the high byte; masking keeps the
                // two's-complement bytes of negative samples.
                pcm.write(v and 0xFF); pcm.write(v shr 8 and 0xFF)
            }
        }
        val data = pcm.toByteArray()
        // A 44-byte header: the RIFF size is 36 plus the data size, with PCM format 1, one
        // channel, 16000 Hz, a byte rate of 32000 (16000 × 2), block align 2 and 16 bits; 32,000
        // samples make 64,000 data bytes.
        val wav = ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).put(data).array()
        // The returned transcript gives later steps its segments, text and mediaId.
        api.transcribeVoice(Base64.getEncoder().encodeToString(wav), "audio/wav")
    }

    @Test
    fun noteIsRecordedAndListed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show()
        waitFor("Ще жодної нотатки")
        rule.onNodeWithContentDescription("Мікрофон").performClick()
        waitFor("Запис…")
        // Real time is needed, since the microphone produces samples against the wall clock; two
        // seconds yield about two seconds of audio, which the duration check needs.
        Thread.sleep(2_000)
        rule.onNodeWithContentDescription("Мікрофон").performClick()
        // A longer limit, because the recording is first stopped and then transcribed before the
        // note is listed.
        waitFor("В чат", 15_000)
        val v = runBlocking { api.transcripts() }.single()
        // At least two word segments and a duration of 2 s or more; a missing duration counts as
        // 0.
        assertTrue(v.segments.size >= 2 && (v.durationSec ?: 0) >= 2)
        v.segments.forEach { rule.onNodeWithText(it.word).assertExists() }
    }

    @Test
    fun deniedMicrophoneShowsTheMessage() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission request replies "denied" at once, so no dialog is involved.
        recorder.setRequestPermission { recorder.onPermissionResult(false) }
        show()
        waitFor("Ще жодної нотатки")
        rule.onNodeWithContentDescription("Мікрофон").performClick()
        waitFor("Немає доступу до мікрофона")
        // A denied recording must store nothing.
        assertTrue(runBlocking { api.transcripts() }.isEmpty())
    }

    @Test
    fun notePlaysAndATappedWordSeeks() {
        val v = note()
        show()
        waitFor("В чат")
        rule.onNodeWithContentDescription("Слухати").performClick()
        // The player reports on the main looper, which the compose clock does not turn.
        rule.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); player?.isPlaying?.value == true }
        // The last word starts late in the note, so reaching it proves a seek rather than normal
        // playback from the start.
        val word = v.segments.last()
        rule.onNodeWithText(word.word).performClick()
        // Another 300 ms on the main looper lets the seek take effect and the reported position
        // update.
        rule.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        val pos = player!!.positionSec.value
        // The position must fall in the word's half-open span from start to end.
        assertTrue("$pos after seeking to ${word.start}", pos >= word.start && pos < word.end)
    }

    @Test
    fun aWordTappedBeforePlayingFetchesTheNoteAndStartsThere() {
        // No player exists before the tap; the tap itself must fetch the note and start playback
        // at the word.
        val word = note().segments.last()
        show()
        waitFor("В чат")
        rule.onNodeWithText(word.word).performClick()
        rule.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); player?.isPlaying?.value == true }
        rule.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        val pos = player!!.positionSec.value
        assertTrue("$pos after starting at ${word.start}", pos >= word.start && pos < word.end)
    }

    @Test
    fun aPauseWhileTheNoteLoadsKeepsItStill() {
        val v = note()
        // Installed here because this test builds its player directly, without show().
        PlayerStandIn.install()
        val p = AndroidAudioPlayer()
        p.play(runBlocking { api.mediaDownloadUrl(v.mediaId!!) })
        // The pause comes before the main looper has run the load, so the load's completion must
        // not restart playback.
        p.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(p.isPlaying.value)
    }

    @Test
    fun noteIsSentToTheChat() {
        val v = note()
        show()
        waitFor("В чат")
        rule.onNodeWithText("В чат").performClick()
        waitFor("Надіслано в чат")
        val chat = runBlocking { api.chats() }.single()
        // Sending creates the only chat, and its only message carries the transcript text
        // unchanged.
        assertEquals(v.text, runBlocking { api.chatMessages(chat.id) }.single().content)
    }

    @Test
    fun noteIsDeleted() {
        note()
        show()
        waitFor("В чат")
        rule.onNodeWithText("Видалити").performClick()
        waitFor("Ще жодної нотатки")
        assertTrue(runBlocking { api.transcripts() }.isEmpty())
    }
}
