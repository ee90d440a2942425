package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

/** Shimmering placeholder box. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier, shape: RoundedCornerShape = GcRadius.sm) {
    val c = GcTheme.colors
    val inf = rememberInfiniteTransition(label = "shimmer")
    // Each pass from 0.4 to 1 takes 900 ms, then reverses, so one full pulse lasts 1.8 s.
    val alpha by inf.animateFloat(
        0.4f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "alpha",
    )
    Box(modifier.clip(shape).background(c.surfaceInset.copy(alpha = alpha)))
}
