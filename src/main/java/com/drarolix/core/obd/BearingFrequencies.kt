package com.drarolix.core.obd

/** Результат: частоты дефектов подшипника в единицах частоты вращения fr. */
data class BearingFrequencies(
    val bpfo: Double,   // внешнее кольцо
    val bpfi: Double,   // внутреннее кольцо
    val bsf: Double,    // тело качения
    val ftf: Double,    // сепаратор
)
