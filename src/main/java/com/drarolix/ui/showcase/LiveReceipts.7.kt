package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcMotion
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.delay

@Composable
private fun LiveMessageInline(icon: GcIconKind, title: String, subtitle: String) {
    val c = GcTheme.colors
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = GcSpace.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        ) {
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) { GcIcon(icon, tint = c.accent, size = 24.dp) }
            Text(title, style = GcTheme.type.heading, color = c.fg, textAlign = TextAlign.Center)
            Text(subtitle, style = GcTheme.type.caption, color = c.fgSubtle, textAlign = TextAlign.Center)
        }
    }
}

// Animates from 0 to 1 after a delay that grows with the item's index.
@Composable
private fun staggerAlpha(index: Int): Float {
    // Remembered, so recomposition keeps the item shown instead of replaying the fade.
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay runs once when the item enters composition, and a later change
    // of index does not restart it. Index 5 waits 200 ms; a product of zero or less does not wait
    // at all.
    LaunchedEffect(Unit) { delay((index * 40).toLong()); shown = true }
    val p by animateFloatAsState(
        if (shown) 1f else 0f,
        animationSpec = GcMotion.standard(), label = "stagger",
    )
    return p
}

private fun Modifier.rise(p: Float): Modifier = graphicsLayer {
    alpha = p
    // The offset is in pixels, not dp: p = 0 sits 12 px low, p = 0.5 sits 6 px low, and p = 1
    // rests in place.
    translationY = (1f - p) * 12f
}
