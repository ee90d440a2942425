package com.drarolix.ui.showcase

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpacing
import com.drarolix.ui.theme.GcTheme

@Composable
private fun MediaSkeleton(modifier: Modifier = Modifier) = GcScreen(modifier) {
    Column(Modifier.fillMaxWidth().padding(GcSpacing.xxl), verticalArrangement = Arrangement.spacedBy(GcSpacing.lg)) {
        // The clip sits ahead of ShimmerBox's own modifiers, so the pulsing fill is drawn inside
        // the rounded card shape.
        repeat(3) { ShimmerBox(Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(GcRadius.card))) }
    }
}

// Absolute URLs pass through; relative paths are resolved against the app host.
private fun mediaModel(url: String): String =
    if (url.startsWith("http")) url else "https://app.sample.example${if (url.startsWith("/")) url else "/$url"}"

/**
 * Any kind other than "video" or "audio", including an empty string, gets the Receipt icon.
 */
private fun iconForMedia(kind: String): GcIconKind = when (kind) {
    "video" -> GcIconKind.Media
    "audio" -> GcIconKind.Voice
    else -> GcIconKind.Receipt
}
