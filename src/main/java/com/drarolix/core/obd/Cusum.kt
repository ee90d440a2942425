package com.drarolix.core.obd

/**
 * CUSUM — обнаружение малых УСТОЙЧИВЫХ ДРЕЙФОВ среднего.
 * Референс: mu0 (эталонное среднее), k (допуск шума),
 * h — порог тревоги.
 */
class Cusum(private val mu0: Double, private val k: Double, private val h: Double) {
    var cPos = 0.0; private set
    var cNeg = 0.0; private set

    /** true = устойчивый дрейф (вверх или вниз) пересёк порог. */
    fun update(x: Double): Boolean {
        // Each sum grows only while samples stay beyond mu0 ± k and is floored at 0, so brief
        // noise fades out. E.g. mu0=0, k=1, x=3 adds 2 to cPos.
        cPos = maxOf(0.0, cPos + (x - mu0 - k))
        cNeg = maxOf(0.0, cNeg + (mu0 - k - x))
        return cPos > h || cNeg > h
    }

    fun reset() { cPos = 0.0; cNeg = 0.0 }
}
