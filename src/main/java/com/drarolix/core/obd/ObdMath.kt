package com.drarolix.core.obd

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.withSign

/**
 * Pure, dependency-free math for on-device OBD signal analysis: robust
 * statistics, FFT/envelope helpers and the byte-exact varint+zigzag window
 * serializer.
 */

// --- median / MAD / robustZ fault trigger ----------------------------------

/** Median; NaN for empty; sorts a copy (never mutates caller). */
fun median(values: DoubleArray): Double {
  if (values.isEmpty()) return Double.NaN
  // A copy is sorted, so the caller's array keeps its order.
  val sorted = values.copyOf().also { it.sort() }
  val n = sorted.size
  return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) * 0.5
}

/** Median Absolute Deviation (unscaled); NaN for empty. */
fun mad(values: DoubleArray): Double {
  if (values.isEmpty()) return Double.NaN
  val m = median(values)
  val dev = DoubleArray(values.size) { kotlin.math.abs(values[it] - m) }
  return median(dev)
}

/**
 * Robust z-score of `x` vs a trailing `window`:
 *   z = (x - median(window)) / (1.4826 * MAD(window))
 * MAD==0 edge: x==median → 0; x≠median → ±Infinity (copySign). Empty → NaN.
 */
fun robustZ(x: Double, window: DoubleArray): Double {
  val med = median(window)
  // 1.4826 scales MAD so it matches the standard deviation for normally distributed data.
  val scaledMad = 1.4826 * mad(window)
  if (scaledMad == 0.0) {
    // The infinity takes the sign of x − med.
    return if (x == med) 0.0 else Double.POSITIVE_INFINITY.withSign(x - med)
  }
  return (x - med) / scaledMad
}

// --- deterministic iterative radix-2 Cooley-Tukey FFT (+ Bluestein for non-power-of-two N) ---

private fun isPowerOfTwo(n: Int) = n > 0 && (n and (n - 1)) == 0

private fun nextPowerOfTwo(n: Int): Int { var p = 1; while (p < n) p = p shl 1; return p }

/** Iterative radix-2 decimation-in-time FFT, in place on `buf` (size must be pow2). */
fun fftRadix2(buf: Array<Cpx>) {
  val n = buf.size
  if (n <= 1) return
  // bit-reversal permutation
  var j = 0
  for (i in 1 until n) {
    var bit = n shr 1
    // Adds one to j in bit-reversed order by carrying from the top bit downward; the i < j test
    // swaps each pair only once.
    while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
    j = j or bit
    if (i < j) { val t = buf[i]; buf[i] = buf[j]; buf[j] = t }
  }
  var len = 2
  while (len <= n) {
    val ang = -2.0 * PI / len
    val wlen = Cpx(cos(ang), sin(ang))
    var i = 0
    while (i < n) {
      var w = Cpx(1.0, 0.0)
      for (k in 0 until len / 2) {
        val u = buf[i + k]
        val v = buf[i + k + len / 2].mul(w)
        buf[i + k] = u.add(v)
        buf[i + k + len / 2] = u.sub(v)
        w = w.mul(wlen)
      }
      i += len
    }
    len = len shl 1
  }
}

/**
 * Forward FFT of a real vector. Pure radix-2 for pow2 N; Bluestein chirp-z
 * for other N. Deterministic fixed evaluation order (accumulated in this
 * exact sequence).
 */
fun fftReal(signal: DoubleArray): Array<Cpx> {
  val n = signal.size
  if (n == 0) return emptyArray()
  if (isPowerOfTwo(n)) {
    val buf = Array(n) { Cpx(0.0, 0.0) }
    for (i in 0 until n) buf[i] = Cpx(signal[i], 0.0)
    fftRadix2(buf)
    return buf
  }
  return bluestein(signal)
}

private fun bluestein(signal: DoubleArray): Array<Cpx> {
  val n = signal.size
  // Sizing m to at least 2n−1 makes the circular convolution of length m equal the linear one,
  // with no wraparound; for n=5, 11 rounds up to 16.
  val m = nextPowerOfTwo(2 * n + 1)
  // chirp: exp(-pi*i*k^2/n) using reduced angle k^2 mod 2n
  val chirp = Array(n) { k ->
    val k2mod = (k.toLong() * k.toLong()) % (2L * n)
    // exp(−πi·k²/n) repeats every 2n in k², so reducing k² first keeps the angle small and the
    // cosine and sine accurate for large k.
    val ang = -PI * k2mod / n
    Cpx(cos(ang), sin(ang))
  }
  val a = Array(m) { Cpx(0.0, 0.0) }
  for (k in 0 until n) a[k] = Cpx(signal[k], 0.0).mul(chirp[k])
  val b = Array(m) { Cpx(0.0, 0.0) }
  b[0] = chirp[0]
  for (k in 1 until n) {
    val conj = Cpx(chirp[k].re, -chirp[k].im)
    b[k] = conj
    // Mirroring into m−k puts the negative lags at the end of b, so the circular convolution also
    // covers k−j < 0.
    b[m - k] = conj
  }
  fftRadix2(a); fftRadix2(b)
  for (k in 0 until m) a[k] = a[k].mul(b[k])
  // inverse FFT via the conjugate trick: conj, forward FFT, scale 1/m, conj
  for (k in 0 until m) a[k] = Cpx(a[k].re, -a[k].im)   // conjugate
  fftRadix2(a)
  val invScale = 1.0 / m
  for (k in 0 until m) a[k] = Cpx(a[k].re * invScale, -(a[k].im * invScale))
  val conv = Array(n) { Cpx(0.0, 0.0) }
  for (k in 0 until n) conv[k] = a[k].mul(chirp[k])
  return conv
}

// --- performance / condition pure logic ------------------------------------

/** 0.5× order spectral magnitude at `rpm` (rev/min) over `signal`; 0 for empty signal or non-positive sample rate. */
fun halfOrderEnergy(signal: DoubleArray, sampleRateHz: Double, rpm: Double): Double {
  val n = signal.size
  if (n == 0 || sampleRateHz <= 0.0) return 0.0
  val targetHz = 0.5 * rpm / 60.0
  val spectrum = fftReal(signal)
  // nearest one-sided bin
  val bin = (n * targetHz / sampleRateHz).roundToLong().toInt().coerceIn(0, n / 2)
  return spectrum.getOrNull(bin)?.norm() ?: 0.0
}

/** Hilbert analytic envelope |x + i*H{x}|. Empty → empty; deterministic. */
fun hilbertEnvelope(signal: DoubleArray): DoubleArray {
  val n = signal.size
  if (n == 0) return DoubleArray(0)
  val spectrum = fftReal(signal)
  // build frequency-domain multiplier h: length n
  val h = DoubleArray(n)
  // DC, and Nyquist for even n, keep weight 1; positive bins are doubled and negative bins stay
  // zeroed, which gives the analytic signal.
  h[0] = 1.0
  val half = n / 2
  if (n % 2 == 0) {
    h[half] = 1.0
    for (k in 1 until half) h[k] = 2.0
  } else {
    for (k in 1..half) h[k] = 2.0
  }
  // remaining bins stay 0. Produce analytic spectrum complex: spectrum * h
  val analytic = spectrum.copyOf()
  for (k in 0 until n) {
    val mh = h[k]
    analytic[k] = Cpx(analytic[k].re * mh, analytic[k].im * mh)
  }
  // inverse of analytic (conj trick via forward of conj/scale/conj)
  val sig = complexInverse(analytic)
  return DoubleArray(n) { sig[it].norm() }
}

private fun complexInverse(spec: Array<Cpx>): Array<Cpx> {
  val n = spec.size
  if (n == 0) return emptyArray()
  val a = Array(n) { Cpx(0.0, 0.0) }
  for (k in 0 until n) a[k] = Cpx(spec[k].re, -spec[k].im)
  val fwd = complexForward(a)
  val scale = 1.0 / n
  return Array(n) { Cpx(fwd[it].re * scale, -(fwd[it].im * scale)) }
}

private fun complexForward(x: Array<Cpx>): Array<Cpx> {
  val n = x.size
  if (isPowerOfTwo(n)) {
    val buf = x.copyOf()
    fftRadix2(buf)
    return buf
  }
  // Bluestein chirp-z, same structure and order as bluestein()
  val m = nextPowerOfTwo(2 * n + 1)
  val chirp = Array(n) { k ->
    val k2 = (k.toLong() * k.toLong()) % (2L * n)
    val ang = -PI * k2 / n
    Cpx(cos(ang), sin(ang))
  }
  val a = Array(m) { Cpx(0.0, 0.0) }
  for (k in 0 until n) a[k] = x[k].mul(chirp[k])
  val b = Array(m) { Cpx(0.0, 0.0) }
  b[0] = chirp[0]
  for (k in 1 until n) {
    val conj = Cpx(chirp[k].re, -chirp[k].im)
    b[k] = conj
    b[m - k] = conj
  }
  fftRadix2(a); fftRadix2(b)
  for (k in 0 until m) a[k] = a[k].mul(b[k])
  for (k in 0 until m) a[k] = Cpx(a[k].re, -a[k].im)
  fftRadix2(a)
  val inv = 1.0 / m
  for (k in 0 until m) a[k] = Cpx(a[k].re * inv, -(a[k].im * inv))
  val conv = Array(n) { Cpx(0.0, 0.0) }
  for (k in 0 until n) conv[k] = a[k].mul(chirp[k])
  return conv
}

/** Energy at envelopeSpectrum bin nearest freqHz. */
fun envelopeEnergyAt(envelopeSpectrum: Array<Cpx>, sampleRateHz: Double, freqHz: Double): Double {
  val n = envelopeSpectrum.size
  if (n == 0 || sampleRateHz <= 0.0) return 0.0
  val bin = (n * freqHz / sampleRateHz).roundToLong().toInt().coerceIn(0, n / 2)
  return envelopeSpectrum.getOrNull(bin)?.norm() ?: 0.0
}

// --- byte-exact serializer (varint + zigzag) --------------------------------

fun zigzagEncode(v: Long): Long = (v shl 1) xor (v shr 63)

/**
 * Inverse of zigzagEncode: 3 → −2 and 4 → 2.
 */
fun zigzagDecode(v: Long): Long = (v ushr 1) xor -(v and 1L)

fun writeVarint(out: MutableList<Byte>, value: Long) {
  var v = value
  while (true) {
    val b = (v and 0x7FL).toInt()
    // ushr lets a negative value finish after 10 bytes instead of looping forever.
    v = v ushr 7
    if (v == 0L) {
      out.add(b.toByte()); return
    } else out.add((b or 0x80).toByte())
  }
}

/** → value, or null on truncated or overlong input. pos is an inout single-elem array. */
fun readVarint(data: ByteArray, pos: IntArray): Long? {
  var result = 0L
  var shift = 0
  while (true) {
    if (pos[0] >= data.size) return null
    val b = data[pos[0]].toInt() and 0xFF
    pos[0]++
    result = result or (((b and 0x7F).toLong()) shl shift)
    if (b and 0x80 == 0) break
    shift += 7
    // Ten 7-bit groups cover 64 bits, so an eleventh continuation is rejected.
    if (shift >= 64) return null
  }
  return result
}

fun packWindow(values: FloatArray): ByteArray {
  val out = ArrayList<Byte>(values.size * 2)
  writeVarint(out, values.size.toLong())
  var prev = 0L
  for (v in values) {
    // Values are quantized to thousandths and stored as deltas: [1.5, 1.502] gives 1500 and 2,
    // which zigzag to 3000 and 4.
    val q = (v * 1000.0).roundToLong()
    writeVarint(out, zigzagEncode(q - prev))
    prev = q
  }
  return out.toByteArray()
}

fun unpackWindow(data: ByteArray): FloatArray? {
  val pos = intArrayOf(0)
  val n = readVarint(data, pos) ?: return null
  // every encoded value occupies at least one byte
  if (n < 0L || n > (data.size - pos[0]).toLong()) return null
  val out = FloatArray(n.toInt())
  var prev = 0L
  for (i in out.indices) {
    val zz = readVarint(data, pos) ?: return null
    val delta = zigzagDecode(zz)
    prev += delta
    out[i] = (prev / 1000.0).toFloat()
  }
  return out
}

fun windowSlice(samples: FloatArray, baseIndex: Long, triggerIndex: Long, pre: Long, post: Long): FloatArray {
  if (samples.isEmpty()) return FloatArray(0)
  val lo = (triggerIndex - pre).coerceAtLeast(0L)
  val hi = triggerIndex + post
  val start = (lo - baseIndex).coerceAtLeast(0L).toInt()
  // The window is inclusive of triggerIndex+post; base=100, trigger=150, pre=10, post=5 gives
  // 40..55, 16 samples.
  val end = kotlin.math.min((hi - baseIndex).toInt() + 1, samples.size)
  if (start >= samples.size || start >= end) return FloatArray(0)
  return samples.copyOfRange(start, end)
}
