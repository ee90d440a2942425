package com.drarolix.core.obd

import kotlin.ranges.ClosedFloatingPointRange

/**
 * Les quatre bandes d'état d'un signal, en valeur réelle.
 *
 * La valeur est classée dans la PREMIÈRE bande qui la contient, du centre
 * (idéal) vers l'extérieur — d'où l'ordre ideal ⊂ good ⊂ watch ⊂ safe.
 * Ce n'est PAS un min/max de valeurs observées : c'est un cadre.
 */
data class StateBands(
    val ideal: ClosedFloatingPointRange<Double>,
    val good: ClosedFloatingPointRange<Double>,
    val watch: ClosedFloatingPointRange<Double>,
    val safe: ClosedFloatingPointRange<Double>,
) {
    /**
     * First matching range wins, so a value in both ideal and good is IDEAL. Anything outside
     * safe, including NaN, is CRITICAL.
     */
    fun classify(v: Double): SignalState = when {
        v in ideal -> SignalState.IDEAL
        v in good -> SignalState.GOOD
        v in watch -> SignalState.WATCH
        v in safe -> SignalState.WARN
        else -> SignalState.CRITICAL
    }

    /** Encodage 8 nombres : lo,hi ×4 (ideal,good,watch,safe). */
    fun serialize(): String = listOf(
        ideal.start, ideal.endInclusive,
        good.start, good.endInclusive,
        watch.start, watch.endInclusive,
        safe.start, safe.endInclusive,
    ).joinToString(",")

    /**
     * Recaler UNIQUEMENT l'idéal ; bonne/surveille/hors-cadre sont décalées
     * à distance CONSTANTE (les écarts de borne d'avant).
     */
    fun withIdeal(lo: Double, hi: Double): StateBands {
        // Offsets come from the old ideal edges, e.g. ideal 80..95, good 70..100, withIdeal(85,
        // 100) gives good 75..105.
        val dLoGood = ideal.start - good.start
        val dHiGood = good.endInclusive - ideal.endInclusive
        val dLoWatch = ideal.start - watch.start
        val dHiWatch = watch.endInclusive - ideal.endInclusive
        val dLoSafe = ideal.start - safe.start
        val dHiSafe = safe.endInclusive - ideal.endInclusive
        return StateBands(
            lo..hi,
            (lo - dLoGood)..(hi + dHiGood),
            (lo - dLoWatch)..(hi + dHiWatch),
            (lo - dLoSafe)..(hi + dHiSafe),
        )
    }

    /** Vrai si l'idéal a une borne réelle de ce côté (pas la sentinelle LO/HI). */
    val hasLowEdge: Boolean get() = ideal.start > LO / 10
    /**
     * Thresholds sit at a tenth of the sentinel rather than testing equality, so a sentinel
     * shifted by withIdeal still reads as no edge.
     */
    val hasHighEdge: Boolean get() = ideal.endInclusive < HI / 10

    companion object {
        /**
         * These mark open sides and serialize as plain numbers.
         */
        private const val LO = -1_000_000_000.0
        private const val HI = 1_000_000_000.0

        /** Plus haut = pire. */
        fun higherWorse(idealMax: Double, goodMax: Double, watchMax: Double, safeMax: Double) =
            StateBands(
                LO..idealMax, LO..goodMax, LO..watchMax, LO..safeMax,
            )

        /** Plus bas = pire. */
        fun lowerWorse(idealMin: Double, goodMin: Double, watchMin: Double, safeMin: Double) =
            StateBands(
                idealMin..HI, goodMin..HI, watchMin..HI, safeMin..HI,
            )

        fun parse(s: String): StateBands? {
            // Unparseable fields are dropped and later numbers move up; fewer than 8 numbers gives
            // null, and extras are ignored.
            val p = s.split(",").mapNotNull { it.toDoubleOrNull() }
            if (p.size < 8) return null
            return StateBands(p[0]..p[1], p[2]..p[3], p[4]..p[5], p[6]..p[7])
        }
    }
}
