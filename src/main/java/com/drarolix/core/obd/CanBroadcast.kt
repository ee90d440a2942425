package com.drarolix.core.obd

/**
 * Сигналы, которые машина сама рассылает по CAN (широковещание); читаются пассивно.
 * Формулы - от сообщества.
 */
object CanBroadcast {

    /**
     * Сигналы W211: canId - ID кадра, с которого читать.
     */
    val W211_SIGNALS: List<SignalDef> = listOf(
        SignalDef(PidKind.RPM,         "", 5, width = 2, min = 0.0, max = 8000.0, unit = "об/хв", label = "Оберти (CAN)", source = SignalSource.COMMUNITY, confidence = 0.4, canId = 0x308),
        SignalDef(PidKind.OIL_TEMP,    "", 2, width = 1, bias = -40.0, min = -40.0, max = 200.0, unit = "°C", label = "Олива (CAN)", source = SignalSource.COMMUNITY, confidence = 0.4, canId = 0x308),
        SignalDef(PidKind.COOLANT,     "", 7, width = 1, bias = -40.0, min = -40.0, max = 175.0, unit = "°C", label = "Охолодж. (CAN)", source = SignalSource.COMMUNITY, confidence = 0.4, canId = 0x608),
        SignalDef(PidKind.INTAKE_TEMP, "", 6, width = 1, bias = -40.0, min = -40.0, max = 150.0, unit = "°C", label = "Впуск (CAN)", source = SignalSource.COMMUNITY, confidence = 0.4, canId = 0x608),
        SignalDef(PidKind.TRANS_TEMP,  "", 5, width = 1, bias = -40.0, min = -40.0, max = 200.0, unit = "°C", label = "Коробка ATF (CAN)", source = SignalSource.COMMUNITY, confidence = 0.4, canId = 0x418),
    )

    /** Распарсить сырые байты кадра data[] по сигналам с тем же canId. */
    fun decode(canId: Int, data: IntArray, defs: List<SignalDef> = W211_SIGNALS): List<Pair<SignalDef, Double>> =
        defs.filter { it.canId == canId }.mapNotNull { d -> d.extract(data)?.let { d to it } }
}
