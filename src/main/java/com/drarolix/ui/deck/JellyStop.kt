package com.drarolix.ui.deck

/** 弹性形变关键帧：时刻 t + 该时刻的 scaleX/scaleY。 */
data class JellyStop(val t: Float, val sx: Float, val sy: Float)
