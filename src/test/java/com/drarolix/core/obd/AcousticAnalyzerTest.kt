/*
 * Checks that bearing analysis picks the outer-race defect out of an amplitude-modulated tone, and
 * that it returns nothing for input too short to analyse.
 */
package com.drarolix.core.obd

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Acoustic bearing diagnosis on a synthetic 1.5 s recording at 22.05 kHz. */
class AcousticAnalyzerTest {

    @Test fun outerRaceDefectIsFlaggedAtItsFrequency() {
        val fs = 22050.0
        val rpm = 1800.0
        val bpfo = AcousticAnalyzer.DEFAULT_BEARING.defectFrequencies(rpm / 60).bpfo
        val rnd = Random(7)
        // A 3 kHz resonance knocked at the outer-race pass rate, plus noise.
        val pcm = ShortArray((fs * 1.5).toInt()) { i ->
            val t = i / fs
            // The peak is (1 + 0.8) × 0.3 + 0.05 = 0.59 of full scale, so the conversion to a
            // short never overflows. The fixed seed keeps the noise identical between runs.
            val s = (1 + 0.8 * sin(2 * PI * bpfo * t)) * sin(2 * PI * 3000 * t) * 0.3 + (rnd.nextDouble() - 0.5) * 0.1
            (s * 32767).toInt().toShort()
        }
        val r = AcousticAnalyzer.analyze(AcousticAnalyzer.pcm16ToMono(pcm), fs, rpm)
        // 1800 rpm / 60 gives a 30 Hz shaft rate exactly, hence the zero tolerance.
        assertEquals(30.0, r.shaftHz, 0.0)
        assertEquals("BPFO", r.suspect!!.name)
        assertTrue(r.scores.single { it.name == "FTF" }.ratio < 4.0)

        // Thirty-two samples produce no scores and no suspect rather than an error.
        val tooShort = AcousticAnalyzer.analyze(DoubleArray(32), fs, rpm)
        assertNull(tooShort.suspect)
        assertTrue(tooShort.scores.isEmpty())
    }
}
