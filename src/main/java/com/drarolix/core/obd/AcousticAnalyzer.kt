package com.drarolix.core.obd

/**
 * Acoustic bearing diagnosis. Computes a Hilbert envelope of the samples
 * and an FFT over it, then scans the four bearing-defect bands
 * (BPFO/BPFI/BSF/FTF) for energy peaks relative to a noise floor.
 *
 * Operates on plain DoubleArray samples + primitive params.
 */
object AcousticAnalyzer {

    data class DefectScore(
        val name: String,
        val freqHz: Double,
        val energy: Double,
        /** Peak energy divided by the spectrum's median magnitude —
         *  a dimensionless anomaly ratio (not calibrated dB). */
        val ratio: Double,
    )

    data class AcousticResult(
        val shaftHz: Double,
        val floor: Double,
        val scores: List<DefectScore>,
        /** Highest-scoring defect whose ratio clears the alarm ratio,
         *  or null if none does. */
        val suspect: DefectScore?,
    )

    val DEFAULT_BEARING = BearingGeometry(nBalls = 8, ballDiameter = 7.94, pitchDiameter = 38.5, contactAngleRad = 0.0)

    fun analyze(
        samples: DoubleArray,
        sampleRateHz: Double,
        rpm: Double,
        geometry: BearingGeometry = DEFAULT_BEARING,
        alarmRatio: Double = 4.0,
    ): AcousticResult {
        val shaftHz = rpm / 60.0
        /**
         * Under 64 samples or a non-positive rpm yields no scores and no suspect, and the floor is
         * reported as 0.
         */
        if (samples.size < 64 || shaftHz <= 0.0) {
            return AcousticResult(shaftHz, 0.0, emptyList(), null)
        }

        // 1. Hilbert envelope — instantaneous amplitude — so a load that
        //    modulates at a bearing-defect frequency shows up as a
        //    spectral peak there, not as the (much larger) carrier.
        val env = hilbertEnvelope(samples)
        // 2. Drop DC so it doesn't dominate bin 0.
        val mean = env.average()
        val centered = DoubleArray(env.size) { env[it] - mean }

        // 3. FFT; one-sided magnitudes.
        val spec = fftReal(centered)
        val half = spec.size / 2
        // FFT endpoints (DC at 0, Nyquist near the end) blow up on ANY
        // envelope — a random signal scores a huge spurious peak-to-
        // median ratio there. Bins 1..N/2-1 exclude both endpoints.
        val mags = (1 until half).map { spec[it].norm() }
        /**
         * This is the upper median (index size/2) of the interior bins, clamped to 1e-9 so the
         * ratio division never sees zero.
         */
        val floor = if (mags.isEmpty()) 0.0 else mags.sorted()[mags.size / 2].coerceAtLeast(1e-9)

        val freqs = geometry.defectFrequencies(shaftHz)
        val candidates = listOf(
            "BPFO" to freqs.bpfo,
            "BPFI" to freqs.bpfi,
            "BSF" to freqs.bsf,
            "FTF" to freqs.ftf,
        )
        /**
         * Scores keep candidate order whatever their ratios.
         */
        val scores = candidates.map { (name, f) ->
            val energy = peakNear(spec, sampleRateHz, f)
            DefectScore(name, f, energy, if (floor > 0.0) energy / floor else 0.0)
        }
        /**
         * The threshold is inclusive; on a ratio tie the earlier candidate in BPFO, BPFI, BSF, FTF
         * order wins.
         */
        val suspect = scores.filter { it.ratio >= alarmRatio }.maxByOrNull { it.ratio }
        return AcousticResult(shaftHz, floor, scores, suspect)
    }

    /** Highest one-sided magnitude within +/-2 bins of the bin containing [freqHz]. */
    private fun peakNear(spectrum: Array<Cpx>, sampleRateHz: Double, freqHz: Double): Double {
        val n = spectrum.size
        if (n == 0) return 0.0
        // The bin index is truncated: n = 1024 at 8000 Hz puts 100 Hz at 12.8, so bin 12.
        val bin = ((n * freqHz) / sampleRateHz).toInt()
        var best = 0.0
        for (b in (bin - 2)..(bin + 2)) {
            // This uses the same interior range as the floor, and also drops negative bins when a
            // defect frequency sits near zero.
            if (b in 1 until n / 2) best = maxOf(best, spectrum[b].norm())
        }
        return best
    }

    /** Normalize raw 16-bit mono PCM to [-1,1) for [analyze]. */
    fun pcm16ToMono(pcm: ShortArray): DoubleArray =
        DoubleArray(pcm.size) { pcm[it] / 32768.0 }
}
