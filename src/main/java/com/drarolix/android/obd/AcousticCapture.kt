package com.drarolix.android.obd

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.drarolix.core.obd.AcousticAnalyzer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Акустическая диагностика: захват окна с микрофона и анализ по оборотам.
 *
 * Источник — [MediaRecorder.AudioSource.UNPROCESSED] с фолбэком на
 * [MediaRecorder.AudioSource.MIC], если первый не открылся.
 */
class AcousticCapture {

    /**
     * Захватить ~1.5 с mono PCM16 @ 22050 Гц. null → микрофон недоступен.
     */
    suspend fun captureWindow(): ShortArray? = withContext(Dispatchers.IO) {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return@withContext null
        // 22050 × 1.5 = 33075 samples, so a full window lasts exactly 1.5 s.
        val target = (SAMPLE_RATE * WINDOW_SEC).toInt() // ~33075
        val rec = openRecord(MediaRecorder.AudioSource.UNPROCESSED, minBuf, target)
            ?: openRecord(MediaRecorder.AudioSource.MIC, minBuf, target)
            ?: return@withContext null
        val out = ShortArray(target)
        try {
            rec.startRecording()
            var read = 0
            while (read < target) {
                val n = rec.read(out, read, target - read)
                // A zero or negative result (an error code) ends the loop, and the partial count
                // is kept.
                if (n <= 0) break
                read += n
            }
            // < половины окна → лучше null, чем FFT по неполному окну.
            if (read < target / 2) return@withContext null
            // The result is trimmed to the samples actually read, which is at least half of
            // target.
            out.copyOf(read)
        } finally {
            // stop() may throw if recording never started; wrapping it keeps release() reachable.
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }
    }

    /** Открыть запись с источником; null → источник недоступен/занят. */
    private fun openRecord(source: Int, minBuf: Int, target: Int): AudioRecord? {
        val rec = runCatching {
            // target * 2 is the window size in bytes, since PCM16 uses 2 bytes per sample (66150),
            // so the whole window fits even if minBuf is smaller.
            AudioRecord(
                source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, target * 2)
            )
        }.getOrNull() ?: return null
        // The constructor can return without throwing yet leave the recorder uninitialized, so the
        // state is checked and the native resources are released.
        return if (rec.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { rec.release() }; null
        } else rec
    }

    /** Захват + анализ одного окна. null → микрофон недоступен. */
    suspend fun scan(rpm: Double): AcousticAnalyzer.AcousticResult? {
        val pcm = captureWindow() ?: return null
        val mono = AcousticAnalyzer.pcm16ToMono(pcm)
        return AcousticAnalyzer.analyze(mono, SAMPLE_RATE.toDouble(), rpm)
    }

    companion object {
        const val SAMPLE_RATE = 22050
        private const val WINDOW_SEC = 1.5
    }
}
