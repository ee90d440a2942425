package com.drarolix.ui.deck

import androidx.compose.animation.core.CubicBezierEasing

/**
 * 一个弹性形变关键帧：时刻 [t]、该时刻的水平 [sx] / 垂直 [sy] 缩放、以及缓动 [easing]。
 */
data class ScaleStop(val t: Float, val sx: Float, val sy: Float, val easing: CubicBezierEasing)
