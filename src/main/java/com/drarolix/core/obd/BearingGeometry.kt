package com.drarolix.core.obd

import kotlin.math.cos

/**
 * Геометрия подшипника. [contactAngleRad] для радиальных шариковых = 0.
 * Все линейные параметры — в одних и тех же единицах (напр. мм); частоты — в единицах
 * множителя fr.
 */
data class BearingGeometry(
    val nBalls: Int,
    val ballDiameter: Double,
    val pitchDiameter: Double,
    val contactAngleRad: Double,
) {
    /**
     * Example: 8 balls, ball/pitch ratio 0.25 and angle 0 give bpfo 3·fr, bpfi 5·fr, bsf 1.875·fr
     * and ftf 0.375·fr.
     */
    fun defectFrequencies(fr: Double): BearingFrequencies {
        val n = nBalls.toDouble()
        val ratio = ballDiameter / pitchDiameter
        val cos = cos(contactAngleRad)
        val k = ratio * cos
        return BearingFrequencies(
            bpfo = (n / 2.0) * fr * (1.0 - k),
            bpfi = (n / 2.0) * fr * (1.0 + k),
            bsf = (pitchDiameter / (2.0 * ballDiameter)) * fr * (1.0 - k * k),
            ftf = (fr / 2.0) * (1.0 - k),
        )
    }
}
