package com.drarolix.android.obd

import androidx.compose.ui.graphics.drawscope.DrawScope

import com.drarolix.core.obd.StateBands

import kotlin.jvm.internal.Ref

// Draw callback that forwards its captured values to drawBands.
class InfoSheetDrawLambda(
    val lo: Ref.DoubleRef,
    val value: Double,
    val bands: StateBands,
    val hi: Double?,
    val ideal: Long,
    val good: Long,
    val watch: Long,
    val warn: Long,
    val critical: Long,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // lo is passed on as the same holder, so any value drawBands writes into it stays visible
        // to whoever created this callback.
        drawBands(lo, value, bands, hi, ideal, good, watch, warn, critical, drawScope);
    }
}
