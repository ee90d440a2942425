package com.drarolix.ui.deck

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing

/** 一个标量关键帧：时刻 t、该时刻值 v、以及缓动 [e]（默认线性）。 */
private data class KStop(val t: Float, val v: Float, val e: Easing = LinearEasing)
