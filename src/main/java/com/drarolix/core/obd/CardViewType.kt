package com.drarolix.core.obd

/**
 * Виджеты рендера плиток.
 */
enum class CardViewType {
    // обычные сигналы
    RADIAL,      // круговые дуги (RPM, MAP, баро, давление в рампе)
    THERMO,      // вертикальный термометр
    BIPOLAR,     // балансная линейка, ноль в центре (STFT/LTFT, УОЗ)
    RING,        // мини-кольцо % (нагрузка, дроссель, педаль, EGR, клапан адсорбера, бак)
    LAMBDA,      // индикатор λ
    FLOW,        // расход воздуха (MAF)
    BATTERY,     // батарея с зарядом/разрядом
    BIGNUM,      // большое число (fallback числовых)
    // спец-блоки (kind=null)
    DTC,         // цепочки DTC
    RUL,         // прогноз отказов (когда)
    SPECTRUM,    // спектр вибраций
    RAW_BLOCKS,  // сырые Mode-1 блоки hex
    CONTROL,     // управление ЭБУ
    CLUSTER,     // быстрые режимы: цвет/день-ночь/яркость
    READINESS,
    SIGNAL_INTEL,
}
