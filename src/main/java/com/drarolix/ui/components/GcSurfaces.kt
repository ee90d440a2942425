package com.drarolix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

import com.drarolix.ui.theme.GcBrushes
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import com.drarolix.ui.theme.gcAmbientBackground

/**
 * Root a schermo intero che poggia sullo sfondo ambiente.
 */
@Composable
fun GcScreen(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = GcTheme.colors
    Box(modifier.fillMaxSize().gcAmbientBackground(c), contentAlignment = Alignment.TopStart) { content() }
}

/**
 * Card in vetro con ombra, bordo e riflesso superiore. `glow` aggiunge un
 * alone del colore d'accento e un bordo accentato.
 */
@Composable
fun GcCardElevated(
    modifier: Modifier = Modifier,
    glow: Boolean = false,
    padding: PaddingValues = PaddingValues(GcSpace.xl),
    shape: RoundedCornerShape = GcRadius.lg,
    content: @Composable () -> Unit,
) {
    val c = GcTheme.colors
    val shadowElevation = when { glow -> 14.dp; !c.isDark -> 5.dp; else -> 9.dp }
    val spotColor = if (glow) c.accent.copy(.55f) else Color.Black.copy(.45f)
    // Shadow comes before clip so it is drawn outside the clipped shape; background and border
    // follow clip and stay within the rounded corners.
    val base = modifier
        .shadow(shadowElevation, shape, ambientColor = Color.Black.copy(.5f), spotColor = spotColor)
        .clip(shape)
        .background(GcBrushes.surfaceGlass(), shape)
        .border(1.dp, if (glow) c.lineAccent else c.line, shape)
    // Riflesso superiore "vetro": lama di luce sottile in alto, piu' marcata
    // nel tema chiaro.
    val topHighlight: ContentDrawScope.() -> Unit = remember(c) {
        {
            // Content is drawn first, so the highlight sits on top of it.
            drawContent()
            // These are pixels, not dp: the line is centred 0.75 px below the top edge and inset
            // 16 px from each side.
            val y = 0.75f
            val pad = 16f
            // The gradient spans the full width, peaking mid-card and fading to nothing at both
            // ends.
            val grad = Brush.horizontalGradient(
                0f to Color.Transparent,
                0.5f to Color.White.copy(if (c.isDark) .1f else .6f),
                1f to Color.Transparent,
            )
            drawLine(
                brush = grad,
                start = Offset(pad, y),
                end = Offset(size.width - pad, y),
                strokeWidth = 1.2f,
            )
        }
    }
    // drawWithContent comes before padding, so the highlight covers the whole card rather than
    // only the padded content area. The content's children stack one under another.
    Column(base.drawWithContent(topHighlight).padding(padding)) { content() }
}

/**
 * Accent-glow glass card (a [GcCardElevated] with `glow`) whose children stack in a full-width
 * column, [GcSpace.md] apart.
 */
@Composable
fun ProtocolCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    GcCardElevated(modifier = modifier.fillMaxWidth(), glow = true) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(GcSpace.md),
            content = content,
        )
    }
}
