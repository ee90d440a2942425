/*
 * Stand-in for the microphone under Robolectric (test scope). ShadowAudioRecord reads a generated
 * voice: words of three to five 100 ms syllables, each with its own pitch and loudness, 250 ms of
 * near-silence between words. Samples come at the recording's own rate in real time, as from a
 * microphone, so a longer recording holds more words. MicStandIn.install() puts it in place.
 */
package com.drarolix.stubs.audio

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

object MicStandIn {
    /** The shadow asks for the source on every read: one voice per recording, from its first read. */
    private val voices = WeakHashMap<AudioRecord, Voice>()

    fun install() = ShadowAudioRecord.setSourceProvider { rec -> synchronized(voices) { voices.getOrPut(rec) { Voice(rec.sampleRate) } } }

    /**
     * Every read returns mono 16-bit samples whatever channel mask or encoding the AudioRecord was
     * built with, whereas a real AudioRecord interleaves the channels of a stereo recording and
     * delivers its configured encoding.
     */
    private class Voice(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val started = System.nanoTime()
        private var n = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val count = take(sizeInShorts, isBlocking)
            for (i in 0 until count) audioData[offsetInShorts + i] = sample(n + i)
            n += count
            return count
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val count = take(sizeInBytes / 2, isBlocking)
            for (i in 0 until count) {
                val v = sample(n + i).toInt()
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            n += count
            return count * 2
        }

        /** How many of [wanted] samples the time since the start has produced; a blocking read waits for all. */
        private fun take(wanted: Int, blocking: Boolean): Int {
            while (true) {
                val ready = ((System.nanoTime() - started) * rate / 1_000_000_000L - n).toInt()
                if (ready >= wanted || !blocking) return ready.coerceIn(0, wanted)
                Thread.sleep(5)
            }
        }

        /** Sample [i]: a syllable's tone, or faint noise in the pauses. */
        private fun sample(i: Long): Short {
            val t = i.toDouble() / rate
            var start = 0.2
            var w = 0
            while (true) {
                val syllables = 3 + w % 3
                val end = start + syllables * 0.1
                if (t < start) return ((i * 7919 % 61) - 30).toShort()
                if (t < end) {
                    val s = ((t - start) / 0.1).toInt()
                    val hz = 300.0 + 450.0 * ((w * 5 + s * 3) % 6)
                    val amp = 0.25 + 0.12 * ((w + s * 2) % 5)
                    return (amp * 32767 * sin(2 * PI * hz * t)).toInt().toShort()
                }
                start = end + 0.25
                w++
            }
        }
    }
}
