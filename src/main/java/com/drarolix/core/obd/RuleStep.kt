package com.drarolix.core.obd

/**
 * Один шаг сценария авто-задания кнопки.
 *
 * @param buttonSlug  slug кнопки.
 * @param count       сколько фреймов-эталонов этой кнопки захватить.
 * @param gapMs       пауза между фреймами внутри захвата.
 * @param preDelayMs  задержка до старта захвата от этого шага.
 * @param rawId       raw-режим (опционально): CAN-ID фрейма.
 * @param rawHex      raw-режим: hex payload фрейма.
 * @param label       человекочитаемое описание шага.
 */
data class RuleStep(
    val buttonSlug: String,
    val count: Int = 20,
    val gapMs: Int = 100,
    val preDelayMs: Int = 0,
    val rawId: Int? = null,
    val rawHex: String = "",
    val label: String = "",
) {
    /** Raw-режим: задан [rawId] и непустой [rawHex]. */
    fun isRaw(): Boolean = rawHex.isNotBlank() && rawId != null
}
