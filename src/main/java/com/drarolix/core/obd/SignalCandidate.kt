package com.drarolix.core.obd

/**
 * Кандидат сигнала: байт [offset] в блоке [block]. [kind] задан только для
 * распознанных байтов; для всех остальных null. [lastValue] — последнее
 * значение байта.
 */
data class SignalCandidate(
    val block: String,
    val offset: Int,
    val guess: String,
    val kind: PidKind?,
    val confidence: Double,
    val note: String,
    val lastValue: Int,
) {
    /**
     * Синтез [SignalDef] для известных [kind].
     * null — для kind без такой формулы.
     */
    fun toSignalDef(): SignalDef? = when (kind) {
        // Only COOLANT, THROTTLE and ENGINE_LOAD produce a definition; all three are unsigned and
        // carry this candidate's confidence. Here min equals bias, both -40.
        PidKind.COOLANT -> SignalDef(
            kind, block, offset, scale = 1.0, bias = -40.0,
            min = -40.0, max = 175.0, unit = "°C", label = "Температура",
            source = SignalSource.SELF_CALIBRATED, confidence = confidence,
        )
        PidKind.THROTTLE -> SignalDef(
            kind, block, offset, scale = 1.0, bias = 0.0,
            min = 0.0, max = 110.0, unit = "%", label = "Дросель",
            source = SignalSource.SELF_CALIBRATED, confidence = confidence,
        )
        // 100/255 ≈ 0.392, so 255 × scale = 100, matching max; 128 × scale ≈ 50.2.
        PidKind.ENGINE_LOAD -> SignalDef(
            kind, block, offset, scale = 100.0 / 255.0, bias = 0.0,
            min = 0.0, max = 100.0, unit = "%", label = "Навантаж.",
            source = SignalSource.SELF_CALIBRATED, confidence = confidence,
        )
        else -> null
    }
}
