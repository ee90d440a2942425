/*
 * STAND-IN for the phone's microphone held next to a running engine with a worn bearing, under
 * Robolectric: install() makes every AudioRecord read from it (ShadowAudioRecord's source provider).
 * Not a real microphone: it plays 16-bit mono PCM in real time (a read of n samples takes n / rate
 * seconds), computed from the shaft speed rpm() / 60 at each read: the four-cylinder firing hum at
 * twice the shaft rate, broadband noise, and a 3 kHz housing resonance knocked at the bearing's
 * outer-race defect rate (BPFO of [bearing]) - the tone an acoustic bearing check should find.
 */
package com.drarolix.stubs.mic

import com.drarolix.core.obd.AcousticAnalyzer
import com.drarolix.core.obd.BearingGeometry
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.robolectric.shadows.ShadowAudioRecord

class EngineBayMic(
    private val rpm: () -> Double,
    private val bearing: BearingGeometry = AcousticAnalyzer.DEFAULT_BEARING,
) {
    fun install() {
        // Each source is built from the sample rate alone, so it delivers 16-bit mono samples
        // whatever channel setting or encoding the recorder asked for.
        ShadowAudioRecord.setSourceProvider { rec -> Source(rec.sampleRate) }
    }

    private inner class Source(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private val rnd = Random(rate)
        private val started = System.nanoTime()
        private var n = 0L
        private var knock = 0.0
        private var hum = 0.0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val shaftHz = rpm() / 60
            val bpfo = bearing.defectFrequencies(shaftHz).bpfo
            for (i in 0 until sizeInShorts) {
                val t = n++ / rate.toDouble()
                knock += 2 * PI * bpfo / rate
                hum += 2 * PI * 2 * shaftHz / rate
                val s = 0.25 * (1 + 0.8 * sin(knock)) * sin(2 * PI * 3000 * t) + 0.1 * sin(hum) + (rnd.nextDouble() - 0.5) * 0.08
                audioData[offsetInShorts + i] = (s.coerceIn(-1.0, 1.0) * 32767).toInt().toShort()
            }
            // A microphone delivers the samples as they are heard.
            val due = started + n * 1_000_000_000L / rate
            // A non-blocking read still fills and returns the whole request at once, where a real
            // AudioRecord would return only the samples already captured.
            if (isBlocking) while (System.nanoTime() < due) Thread.sleep(5)
            return sizeInShorts
        }
    }
}
