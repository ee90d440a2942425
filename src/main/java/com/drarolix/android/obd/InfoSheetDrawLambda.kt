package com.drarolix.android.obd

import androidx.compose.ui.graphics.drawscope.DrawScope

import com.drarolix.core.obd.StateBands

import kotlin.jvm.internal.Ref

// Draw callback that forwards its captured values to drawBands.
class InfoSheetDrawLambda(
    val ref: Ref.DoubleRef,
    val offset: Double,
    val bands: StateBands,
    val max: Double?,
    val bandStart: Long,
    val bandEnd: Long,
    val limitLow: Long,
    val limitHigh: Long,
    val color: Long,
) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        // ref is passed on as the same holder, so any value drawBands writes into it stays visible
        // to whoever created this callback.
        drawBands(ref, offset, bands, max, bandStart, bandEnd, limitLow, limitHigh, color, p1);
    }
}
