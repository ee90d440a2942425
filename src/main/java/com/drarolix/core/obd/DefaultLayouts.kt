/*
 * Builds the default card lists for each dashboard mode. Most cards come from sig, which picks the
 * widget through defaultViewFor. The RPM tile in SIMPLE and ADVANCED is built directly at 2×2.
 * forMode returns these shared vals, so every call for a mode gets the same list instance.
 */
package com.drarolix.core.obd

/**
 * Дефолтные наборы карточек для каждого режима дашборда.
 */

object DefaultLayouts {

    /**
     * Creates a 1×1 card unless sizes are given; bands, alert, pinned and signalId keep their
     * defaults.
     */
    private fun sig(kind: PidKind, w: Int = 1, h: Int = 1) =
        CardConfig(view = defaultViewFor(kind), kind = kind, w = w, h = h)

    // Простой режим: крупный тахометр + температура ОЖ + скорость + топливо + напряжение.
    val SIMPLE: List<CardConfig> = listOf(
        CardConfig(view = CardViewType.RADIAL, kind = PidKind.RPM, w = 2, h = 2),
        sig(PidKind.COOLANT),
        sig(PidKind.SPEED),
        sig(PidKind.FUEL_LEVEL),
        sig(PidKind.CONTROL_VOLTAGE),
    )

    // Продвинутый: крупный тахометр, затем сигналы в порядке [advancedOrder],
    // затем всё остальное из [PidKind.entries], без дублей.
    private val advancedOrder = listOf(
        PidKind.COOLANT, PidKind.OIL_TEMP, PidKind.TRANS_TEMP, PidKind.INTAKE_TEMP,
        PidKind.SPEED, PidKind.ENGINE_LOAD, PidKind.THROTTLE, PidKind.ACCEL_PEDAL,
        PidKind.MAF, PidKind.MAP, PidKind.BARO,
        PidKind.CONTROL_VOLTAGE,
        PidKind.SHORT_TRIM_1, PidKind.LONG_TRIM_1, PidKind.SHORT_TRIM_2, PidKind.LONG_TRIM_2,
        PidKind.O2_B1S1, PidKind.TIMING_ADV, PidKind.FUEL_RAIL_PRESSURE,
        PidKind.COMMANDED_EGR, PidKind.EVAP_PURGE, PidKind.CATALYST_TEMP, PidKind.AMBIENT_TEMP,
        PidKind.FUEL_LEVEL, PidKind.RUN_TIME, PidKind.DISTANCE_MIL,
    )
    val ADVANCED: List<CardConfig> = buildList {
        add(CardConfig(view = CardViewType.RADIAL, kind = PidKind.RPM, w = 2, h = 2))
        // Seeded with RPM so the 2×2 tile above is not added again as a 1×1 card.
        val done = hashSetOf<PidKind>(PidKind.RPM)
        // advancedOrder comes first, then every PidKind. For example, COOLANT appears in both
        // lists, but add returns false the second time, so each kind gets exactly one card.
        for (k in advancedOrder + PidKind.entries) {
            if (done.add(k)) add(sig(k))
        }
    }

    // Сервис: сигналы для диагностики. Без спидометра.
    val SERVICE: List<CardConfig> = listOf(
        sig(PidKind.COOLANT),
        sig(PidKind.OIL_TEMP),
        sig(PidKind.TRANS_TEMP),
        sig(PidKind.CATALYST_TEMP),
        sig(PidKind.SHORT_TRIM_1),
        sig(PidKind.LONG_TRIM_1),
        sig(PidKind.SHORT_TRIM_2),
        sig(PidKind.LONG_TRIM_2),
        sig(PidKind.O2_B1S1),
        sig(PidKind.CONTROL_VOLTAGE),
        sig(PidKind.FUEL_RAIL_PRESSURE),
        sig(PidKind.TIMING_ADV),
    )

    /**
     * The when is exhaustive over the enum, so a new DashboardMode must get a branch here.
     */
    fun forMode(mode: DashboardMode): List<CardConfig> = when (mode) {
        DashboardMode.SIMPLE -> SIMPLE
        DashboardMode.ADVANCED -> ADVANCED
        DashboardMode.SERVICE -> SERVICE
    }
}
