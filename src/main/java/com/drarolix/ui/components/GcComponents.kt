package com.drarolix.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarolix.ui.theme.GcBrushes
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlin.math.cos
import kotlin.math.sin

/** Card surface with a hairline border. */
@Composable
fun GcCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(GcSpace.xl),
    content: @Composable () -> Unit,
) {
    val c = GcTheme.colors
    Box(
        modifier = modifier
            .clip(GcRadius.lg)
            .background(c.surface)
            .border(BorderStroke(1.dp, c.line), GcRadius.lg)
            .padding(padding),
    ) { content() }
}

/**
 * Returns (background, foreground, border). Neutral and Accent take theme line colors for the
 * border; the other tones use their foreground at 30% alpha.
 */
@Composable
private fun toneColors(tone: GcTone): Triple<Color, Color, Color> {
    val c = GcTheme.colors
    return when (tone) {
        GcTone.Neutral -> Triple(c.surfaceRaised, c.fgMuted, c.line)
        GcTone.Accent -> Triple(c.accentSoft, c.accent, c.lineAccent)
        GcTone.Success -> Triple(c.successSoft, c.success, c.success.copy(alpha = 0.3f))
        GcTone.Warning -> Triple(c.warningSoft, c.warning, c.warning.copy(alpha = 0.3f))
        GcTone.Danger -> Triple(c.dangerSoft, c.danger, c.danger.copy(alpha = 0.3f))
        GcTone.Info -> Triple(c.infoSoft, c.info, c.info.copy(alpha = 0.3f))
    }
}

/**
 * Small status chip: caption text on a soft tone fill with a tone border. [GcBadgeStyle.Outlined]
 * drops the fill; [color] and [containerColor], when given, replace the tone's text and fill.
 */
@Composable
fun GcBadge(
    text: String,
    tone: GcTone = GcTone.Neutral,
    modifier: Modifier = Modifier,
    style: GcBadgeStyle = GcBadgeStyle.Filled,
    color: Color? = null,
    containerColor: Color? = null,
) {
    // Destructuring order follows toneColors: fill, text color, border.
    val (bg, fg, edge) = toneColors(tone)
    Box(
        modifier = modifier
            .clip(GcRadius.pill)
            .background(containerColor ?: if (style == GcBadgeStyle.Outlined) Color.Transparent else bg)
            .border(1.dp, edge, GcRadius.pill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text = text, color = color ?: fg, style = GcTheme.type.caption)
    }
}

/** Compact chip: a [GcBadge] in the matching [GcTone] of [tone]. */
@Composable
fun GcChip(text: String, modifier: Modifier = Modifier, tone: GcChipTone = GcChipTone.Neutral) {
    GcBadge(
        text = text,
        tone = when (tone) {
            GcChipTone.Neutral -> GcTone.Neutral
            GcChipTone.Accent -> GcTone.Accent
            GcChipTone.Warn -> GcTone.Warning
            GcChipTone.Bad -> GcTone.Danger
        },
        modifier = modifier,
    )
}

/**
 * Button in three variants. `Primary` has an accent sheen fill, a top-edge
 * gloss line and an accent-tinted lift shadow; all variants scale down
 * slightly while pressed.
 */
@Composable
fun GcButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: GcButtonVariant = GcButtonVariant.Primary,
    leading: (@Composable () -> Unit)? = null,
) {
    val c = GcTheme.colors
    // One remembered interaction source feeds both clickable and the pressed state. Because
    // indication is null, the scale and shadow change are the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    // Press feedback: scale down slightly while pressed.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1.0f,
        animationSpec = GcTheme.motion.snappy(),
        label = "press",
    )
    // graphicsLayer comes before the variant modifiers, so the press scale shrinks the shadow, fill
    // and border together. Every variant builds on this shared chain and clips itself, Primary after
    // its shadow, which draws outside the bounds.
    val base = modifier
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }

    when (variant) {
        // Shadow is applied before the background so it renders beneath the sheen fill. It drops
        // from 12.dp to 2.dp while pressed.
        GcButtonVariant.Primary -> Row(
            modifier = base
                // Colored lift: the shadow is tinted in the accent hue.
                .shadow(
                    elevation = if (pressed) 2.dp else 12.dp,
                    shape = GcRadius.md,
                    spotColor = c.accent.copy(alpha = 0.5f),
                )
                .clip(GcRadius.md)
                .background(brush = GcBrushes.accentSheen(), shape = GcRadius.md)
                // Top-edge gloss line.
                .drawWithContent {
                    // The content is drawn before the gloss line, so the line sits on top of the
                    // label. It is inset 12 px from each side, 1 px below the top edge.
                    drawContent()
                    drawLine(
                        brush = Brush.horizontalGradient(
                            listOf(Color.Transparent, Color.White.copy(alpha = 0.35f), Color.Transparent)
                        ),
                        start = Offset(12f, 1f),
                        end = Offset(size.width - 12f, 1f),
                        strokeWidth = 1.4f,
                    )
                }
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(horizontal = GcSpace.lg, vertical = GcSpace.md),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            Text(text = text, color = c.fgOnAccent, style = GcTheme.type.label)
        }

        GcButtonVariant.Secondary -> Row(
            modifier = base
                .clip(GcRadius.md)
                .background(color = c.surfaceRaised, shape = GcRadius.md)
                .border(1.dp, c.lineStrong, GcRadius.md)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(horizontal = GcSpace.lg, vertical = GcSpace.md),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            Text(text = text, color = c.fg, style = GcTheme.type.label)
        }

        GcButtonVariant.Ghost -> Row(
            modifier = base
                .clip(GcRadius.md)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(horizontal = GcSpace.lg, vertical = GcSpace.md),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            Text(text = text, color = c.fgMuted, style = GcTheme.type.label)
        }
    }
}

/** Stat readout text filled with the theme's metal gradient brush. */
@Composable
fun MetalStat(text: String, modifier: Modifier = Modifier, style: TextStyle = GcTheme.type.stat) {
    // merge keeps the caller's style and sets the metal brush, replacing any brush already in it.
    Text(text = text, modifier = modifier, style = style.merge(TextStyle(brush = GcBrushes.metal())))
}

/**
 * Radial progress ring. Value is clamped to 0f..1f. Draws a soft glow,
 * dial ticks, a track and an animated sweep in the tone color.
 */
@Composable
fun HealthRing(
    value: Float,
    tone: GcTone = GcTone.Accent,
    size: Dp = 64.dp,
    thickness: Dp = 6.dp,
    label: String? = null,
) {
    val c = GcTheme.colors
    // Neutral and Accent both fall through to the accent color.
    val ring = when (tone) {
        GcTone.Success -> c.success
        GcTone.Warning -> c.warning
        GcTone.Danger -> c.danger
        GcTone.Info -> c.info
        else -> c.accent
    }
    // The clamped value is what gets animated, so the sweep stays between 0° and 360°. For
    // example, 0.25 becomes a 90° arc clockwise from the top.
    val animated by animateFloatAsState(
        targetValue = value.coerceIn(0f, 1f),
        animationSpec = GcTheme.motion.gentle(),
        label = "ring",
    )
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(size)) {
            val stroke = thickness.toPx()
            // Strokes are centered on the path, so taking the stroke width off the diameter keeps
            // the ring inside the canvas. With 64.dp and 6.dp, d = 58.dp and r = 29.dp.
            val d = this.size.minDimension - stroke
            val r = d / 2f
            val cx = this.size.width / 2f
            val cy = this.size.height / 2f
            val topLeft = Offset(cx - r, cy - r)

            // Soft outer glow in the tone color.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(ring.copy(alpha = 0.28f), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = r * 1.15f,
                ),
                radius = r * 1.15f,
                center = Offset(cx, cy),
            )
            // Dial ticks around the ring (48 segments).
            val ticks = 48
            for (i in 0 until ticks) {
                // Angles start at -π/2 so tick 0 sits at 12 o'clock, matching the arcs' -90°
                // start. Each of the 48 steps adds 7.5°, so i = 12 lands at 0 rad (3 o'clock).
                val a = (i.toFloat() / ticks) * 2f * Math.PI.toFloat() - (Math.PI / 2f).toFloat()
                // Tick radii scale with r, so they track size and thickness. With the defaults
                // they run from about 29.6.dp to 31.9.dp, just inside the 32.dp half-width.
                val inner = r * 1.02f
                val outer = r * 1.10f
                drawLine(
                    color = c.lineStrong,
                    start = Offset(cx + cos(a) * inner, cy + sin(a) * inner),
                    end = Offset(cx + cos(a) * outer, cy + sin(a) * outer),
                    strokeWidth = 1f,
                )
            }
            // Track.
            drawArc(
                color = c.lineStrong,
                startAngle = -90f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = Size(d, d),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // Glow halo behind the live sweep.
            drawArc(
                color = ring.copy(alpha = 0.25f),
                startAngle = -90f, sweepAngle = animated * 360f, useCenter = false,
                topLeft = topLeft, size = Size(d, d),
                style = Stroke(width = stroke * 2.2f, cap = StrokeCap.Round),
            )
            // Live sweep with a tone-colored sweep gradient.
            drawArc(
                brush = Brush.sweepGradient(
                    colors = listOf(ring.copy(alpha = 0.65f), ring, ring.copy(alpha = 0.65f)),
                    center = Offset(cx, cy),
                ),
                startAngle = -90f, sweepAngle = animated * 360f, useCenter = false,
                topLeft = topLeft, size = Size(d, d),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The Box's center alignment places the label over the ring's middle; with a null label
        // only the ring is drawn.
        if (label != null) {
            Text(text = label, color = c.fg, style = GcTheme.type.heading, textAlign = TextAlign.Center)
        }
    }
}

/** Compact stat tile: uppercase label over a heading-sized value. */
@Composable
fun GcStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accentValue: Boolean = false,
) {
    val c = GcTheme.colors
    Box(
        modifier = modifier
            .clip(GcRadius.md)
            // Vertical tonal gradient fill.
            .background(
                brush = Brush.verticalGradient(listOf(c.surfaceInset, c.canvasSunken)),
                shape = GcRadius.md,
            )
            .border(1.dp, c.line, GcRadius.md)
            .padding(GcSpace.md),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Kotlin's uppercase() is locale-invariant, so labels convert the same way on every
            // device locale.
            Text(text = label.uppercase(), color = c.fgFaint, style = GcTheme.type.caption)
            // accentValue swaps the metal gradient for a solid accent color at the same heading
            // size.
            if (accentValue) {
                Text(text = value, color = c.accent, style = GcTheme.type.heading)
            } else {
                MetalStat(text = value, style = GcTheme.type.heading)
            }
        }
    }
}

/**
 * Small round status light in the tone color. With [pulse] a halo of the same color breathes
 * out from it and fades, once every 1.6 s.
 */
@Composable
fun GcStatusDot(tone: GcTone, modifier: Modifier = Modifier, pulse: Boolean = false, size: Dp = 8.dp) {
    val c = GcTheme.colors
    val color = when (tone) {
        GcTone.Neutral -> c.fgSubtle
        GcTone.Accent -> c.accent
        GcTone.Success -> c.success
        GcTone.Warning -> c.warning
        GcTone.Danger -> c.danger
        GcTone.Info -> c.info
    }
    // The halo grows from the dot to twice its size while fading out, then restarts.
    val halo = if (pulse) {
        val t = rememberInfiniteTransition(label = "dot")
        val p by t.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Restart),
            label = "dotPulse",
        )
        p
    } else 0f
    Canvas(modifier = modifier.size(size * 2)) {
        val r = size.toPx() / 2f
        if (pulse) drawCircle(color.copy(alpha = 0.45f * (1f - halo)), radius = r * (1f + halo))
        drawCircle(color, radius = r)
    }
}

/**
 * Empty or message state: the icon in a sunken circle over a centred heading and caption.
 */
@Composable
fun GcEmptyState(icon: GcIconKind, title: String, subtitle: String, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    Column(
        modifier.fillMaxWidth().padding(vertical = GcSpace.md),
        verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 52dp circle around a 24dp icon leaves a 14dp ring on each side.
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(c.surfaceInset),
            contentAlignment = Alignment.Center,
        ) { GcIcon(icon, tint = c.fgSubtle, size = 24.dp) }
        Text(title, color = c.fg, style = GcTheme.type.heading, textAlign = TextAlign.Center)
        Text(subtitle, color = c.fgSubtle, style = GcTheme.type.caption, textAlign = TextAlign.Center)
    }
}

/**
 * Label on the left, [value] on the right of one row. A [tone] marks the row with a small dot in
 * that tone before the label.
 */
@Composable
fun GcKeyValueRow(
    label: String,
    modifier: Modifier = Modifier,
    tone: GcChipTone? = null,
    value: @Composable () -> Unit,
) {
    val c = GcTheme.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = GcSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
    ) {
        if (tone != null) {
            val dot = when (tone) {
                GcChipTone.Neutral -> c.fgSubtle
                GcChipTone.Accent -> c.accent
                GcChipTone.Warn -> c.warning
                GcChipTone.Bad -> c.danger
            }
            Box(Modifier.size(6.dp).clip(CircleShape).background(dot))
        }
        // The label takes the width the value leaves, so long values keep their full text.
        Text(label, color = c.fgMuted, style = GcTheme.type.body, modifier = Modifier.weight(1f))
        value()
    }
}

/** The brand wordmark: widely tracked display type filled with the metal brush. */
@Composable
fun GcWordmark(text: String, modifier: Modifier = Modifier) {
    MetalStat(
        text = text,
        modifier = modifier,
        style = GcTheme.type.display.copy(letterSpacing = 6.sp),
    )
}
