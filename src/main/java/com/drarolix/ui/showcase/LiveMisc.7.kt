package com.drarolix.ui.showcase

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

@Composable
private fun EmptyCard(icon: GcIconKind, title: String, subtitle: String) {
    val c = GcTheme.colors
    GcCardElevated(Modifier.fillMaxWidth().staggerReveal(0)) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = GcSpace.md),
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 52dp circle around a 24dp icon leaves a 14dp ring on each side.
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(c.surfaceInset),
                contentAlignment = Alignment.Center
            ) { GcIcon(icon, tint = c.fgSubtle, size = 24.dp) }
            Text(title, color = c.fg, style = GcTheme.type.heading,
                textAlign = TextAlign.Center)
            Text(subtitle, color = c.fgSubtle, style = GcTheme.type.caption,
                textAlign = TextAlign.Center)
        }
    }
}
