/*
 * Records microphone audio into an in-memory buffer and packages it as a WAV. start settles the
 * permission, drops any earlier recording, opens AudioRecord and launches a reader coroutine on IO
 * that appends blocks to pcm. stopAndEncode stops the recorder, waits for the reader, then wraps
 * the collected samples in a WAV header and base64-encodes them. cancel discards everything
 * instead. pcm is shared between the reader and these calls, so every access is synchronized.
 */
package com.drarolix.android.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import androidx.core.content.ContextCompat
import com.drarolix.ui.voice.VoiceRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Android [VoiceRecorder]: mono 16-bit PCM at 16 kHz from the microphone ([AudioRecord]), handed
 * back as a base64 WAV. Without the RECORD_AUDIO permission, [start] asks for it through the
 * launcher AppRoot gives [setRequestPermission] and waits for [onPermissionResult].
 */
class AndroidVoiceRecorder(private val context: Context) : VoiceRecorder {
    /**
     * SupervisorJob keeps one failed reader from cancelling the scope for later recordings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var requestPermission: (() -> Unit)? = null
    private var permission: CompletableDeferred<Boolean>? = null
    private var record: AudioRecord? = null
    private var reader: Job? = null
    private val pcm = ByteArrayOutputStream()

    /**
     * Always true; permission or hardware problems show up as start returning false.
     */
    override val available: Boolean = true

    fun setRequestPermission(request: () -> Unit) {
        requestPermission = request
    }

    /** The user's answer to the permission request [start] made. */
    fun onPermissionResult(granted: Boolean) {
        permission?.complete(granted)
    }

    override suspend fun start(): Boolean {
        if (!granted()) {
            val request = requestPermission ?: return false
            val answer = CompletableDeferred<Boolean>().also { permission = it }
            // The permission launcher is invoked on the main thread; the answer arrives later
            // through onPermissionResult.
            withContext(Dispatchers.Main) { request() }
            if (!answer.await()) return false
        }
        // Any recording still running is released and its samples dropped before a new one starts.
        cancel()
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns an error code (zero or negative) when this format is
        // unsupported.
        if (minBuf <= 0) return false
        // The permission was checked above; a SecurityException still means no microphone.
        val rec = runCatching {
            // The recorder buffer is four times the minimum, while reads below take one
            // minimum-sized block at a time.
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return false
        rec.startRecording()
        record = rec
        synchronized(pcm) { pcm.reset() }
        reader = scope.launch {
            val buf = ByteArray(minBuf)
            while (isActive) {
                val n = rec.read(buf, 0, buf.size)
                // A negative count is an error code: the recording ends there.
                if (n < 0) break
                synchronized(pcm) { pcm.write(buf, 0, n) }
            }
        }
        return true
    }

    /** Stops the recording and returns it as (base64 of a WAV file, "audio/wav"); null when nothing was heard. */
    override suspend fun stopAndEncode(): Pair<String, String>? {
        // Null when no recording is running.
        val rec = record ?: return null
        // Stopping the recorder ends a read in progress, so the reader finishes its last block.
        reader?.cancel()
        runCatching { rec.stop() }
        reader?.join()
        release(rec)
        // The samples are copied out and the buffer cleared, so a second stop finds nothing.
        val data = synchronized(pcm) { pcm.toByteArray().also { pcm.reset() } }
        if (data.isEmpty()) return null
        // NO_WRAP keeps the base64 on one line.
        return Base64.encodeToString(wav(data), Base64.NO_WRAP) to "audio/wav"
    }

    override fun cancel() {
        reader?.cancel()
        record?.let(::release)
        synchronized(pcm) { pcm.reset() }
    }

    private fun granted() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Each step is wrapped because stop throws on a recorder that never started or was already
     * stopped; clearing both fields lets later calls see that nothing is recording.
     */
    private fun release(rec: AudioRecord) {
        runCatching { rec.stop() }
        runCatching { rec.release() }
        record = null
        reader = null
    }

    /** A RIFF/WAVE file around [data] (mono 16-bit PCM at [SAMPLE_RATE]). */
    private fun wav(data: ByteArray): ByteArray =
        ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).put(data).array()

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
