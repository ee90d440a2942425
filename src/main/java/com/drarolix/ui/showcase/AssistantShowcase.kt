/*
 * A static, non-interactive mock of an assistant chat screen, built only from hard-coded strings.
 * Inside GcScreen, one padded column stacks three parts: a header row, a scrolling conversation
 * and an input bar. Bubbles, avatars, chips and pills come from the small helpers below. No state
 * is kept and no callbacks are wired. Each helper reads its own colours from GcTheme.colors rather
 * than taking them as parameters.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Показ екрана асистента:
 *   заголовок "Механік" + чіп моделі + кнопка нової розмови;
 *   стрічка реплік;
 *   нижній інпут із pill-полем і кнопкою-стрілкою.
 */
@Composable
fun AssistantShowcase(modifier: Modifier = Modifier) {
    // Colours are read once here and shared by the whole header, conversation and input tree built
    // below.
    val c = GcTheme.colors
    GcScreen(modifier = modifier) {
        Column(Modifier.fillMaxSize().padding(GcSpace.xl)) {
            // ── Заголовок асистента ──
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stacks the accent caption above the title with a fixed 2dp gap, left-aligned
                // inside the SpaceBetween row.
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text("АСИСТЕНТ", color = c.accent, style = GcTheme.type.caption)
                    Text("Механік", color = c.fg, style = GcTheme.type.title)
                }
                // Top alignment lines up the top edges of the chip and the 36dp button, even
                // though the two have different heights.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    // Чіп моделі
                    Chip(GcIconKind.Sparkles, "Claude Sonnet")
                    // The box is clipped, filled and bordered with the same GcRadius.md shape, so
                    // the fill and the outline share the same corners. It has no click handler, so
                    // the plus icon is purely visual.
                    Box(
                        Modifier.size(36.dp).clip(GcRadius.md).background(c.surfaceRaised).border(1.dp, c.line, GcRadius.md),
                        contentAlignment = Alignment.Center,
                    ) { GcIcon(GcIconKind.Plus, tint = c.fgMuted, size = 16.dp) }
                }
            }
            // The conversation column below uses weight(1f), so it takes all the height left after
            // the header, both spacers and the input bar. The input bar stays at the bottom, and
            // only the conversation scrolls when its content is too tall.
            Spacer(Modifier.height(GcSpace.lg))

            // ── Розмова ──
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
            ) {
                UserBubble("Коли міняти масло і скільки я витратив на пальне цього місяця?")
                // The lambda runs in ColumnScope, so these children stack vertically with
                // GcSpace.sm between them inside the message card.
                AssistantMessage {
                    Text(
                        "Масло **Ford Fiesta** — кожні 8 000 км.",
                        color = c.fg, style = GcTheme.type.body,
                    )
                    // The tool pill and the undo chip sit side by side, 6dp apart, and are centred
                    // vertically because they have different paddings.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        ToolPill("сервісні інтервали")
                        UndoChip("↩ Відновити знімок")
                    }
                    // The fgFaint colour and caption style set this source line apart from the
                    // message body above it.
                    Text("Джерело: Fiesta, Руконівництво · 12", color = c.fgFaint, style = GcTheme.type.caption)
                }
                // This message passes a single Text, so its card has only one row of content.
                AssistantMessage {
                    Text("Цього місяця на пальне — **987 ₴** (4 заїзди).", color = c.fg, style = GcTheme.type.body)
                }
            }

            Spacer(Modifier.height(GcSpace.md))
            // ── Композер ──
            InputBar()
        }
    }
}

/**
 * Modifier order matters here: clip, then background, then border, then padding. Because padding
 * comes last, the 10dp by 6dp inset falls inside the pill outline.
 */
@Composable
private fun Chip(icon: GcIconKind, label: String) {
    val c = GcTheme.colors
    Row(
        Modifier.clip(GcRadius.pill).background(c.surfaceRaised).border(1.dp, c.line, GcRadius.pill)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        GcIcon(icon, tint = c.accent, size = 13.dp)
        Text(label, color = c.fgMuted, style = GcTheme.type.caption)
    }
}

/**
 * The End arrangement pushes the bubble to the right edge. widthIn caps it at 300dp, so long text
 * wraps instead of stretching across the row.
 */
@Composable
fun UserBubble(text: String) {
    val c = GcTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Box(
            Modifier.widthIn(max = 300.dp).clip(GcRadius.lg)
                .background(Brush.verticalGradient(listOf(c.accentSoft, c.surfaceRaised)))
                .border(1.dp, c.lineAccent, GcRadius.lg).padding(horizontal = GcSpace.md, vertical = GcSpace.sm),
        ) { Text(text, color = c.fg, style = GcTheme.type.body) }
    }
}

/**
 * Lays out a 32dp circular avatar and then a card holding the caller's content. The card's
 * weight(1f) gives it whatever width is left after the avatar, the trailing spacer and the two
 * GcSpace.sm gaps.
 */
@Composable
fun AssistantMessage(content: @Composable ColumnScope.() -> Unit) {
    val c = GcTheme.colors
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Box(
            Modifier.size(32.dp).clip(CircleShape)
                .background(Brush.verticalGradient(listOf(c.accentSoft, c.surfaceRaised)))
                .border(1.dp, c.lineAccent, CircleShape),
            contentAlignment = Alignment.Center,
        ) { GcIcon(GcIconKind.Sparkles, tint = c.accent, size = 16.dp) }
        Box(
            Modifier.weight(1f).clip(GcRadius.lg).background(c.surface).border(1.dp, c.line, GcRadius.lg)
                .padding(GcSpace.md),
        ) {
            // The caller's lambda becomes this Column's content directly, which is why content is
            // typed as a ColumnScope extension.
            Column(
                verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
                content = content,
            )
        }
        // Because of spacedBy, the right margin beside the card is GcSpace.sm plus GcSpace.md, not
        // just md.
        Spacer(Modifier.width(GcSpace.md))
    }
}

/** Позначка виклику інструменту всередині повідомлення. */
@Composable
fun ToolPill(label: String) {
    val c = GcTheme.colors
    Row(
        Modifier.clip(GcRadius.pill).background(c.successSoft).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        GcIcon(GcIconKind.CheckCircle, tint = c.success, size = 12.dp)
        Text(label, color = c.success, style = GcTheme.type.caption)
    }
}

/** Бейдж посилання на джерело у відповіді. */
@Composable
fun CitationChip(label: String) {
    val c = GcTheme.colors
    Row(
        Modifier.clip(GcRadius.sm).background(c.surfaceInset).border(1.dp, c.line, GcRadius.sm)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        GcIcon(GcIconKind.Receipt, tint = c.fgSubtle, size = 12.dp)
        Text(label, color = c.fgSubtle, style = GcTheme.type.caption)
    }
}

/** Чіп undo під відповіддю. */
@Composable
fun UndoChip(label: String) {
    val c = GcTheme.colors
    Row(
        Modifier.clip(GcRadius.pill).background(c.surfaceRaised).border(1.dp, c.lineStrong, GcRadius.pill)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        GcIcon(GcIconKind.Undo, tint = c.fgMuted, size = 13.dp)
        Text(label, color = c.fgMuted, style = GcTheme.type.caption)
    }
}

/**
 * The field is a plain Text placeholder, not an editable input. Its weight(1f) box takes the row
 * width minus the 48dp send button and one GcSpace.sm gap.
 */
@Composable
private fun InputBar() {
    val c = GcTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Box(
            Modifier.weight(1f).clip(GcRadius.pill).background(c.surfaceRaised).border(1.dp, c.lineStrong, GcRadius.pill)
                .padding(horizontal = GcSpace.lg, vertical = 14.dp),
        ) { Text("Запитай про своє авто…", color = c.fgFaint, style = GcTheme.type.body) }
        // The vertical gradient runs from accentHover at the top to accent at the bottom, clipped
        // to a circle.
        Box(
            Modifier.size(48.dp).clip(CircleShape)
                .background(Brush.verticalGradient(listOf(c.accentHover, c.accent))),
            contentAlignment = Alignment.Center,
        ) { GcIcon(GcIconKind.ArrowUp, tint = c.fgOnAccent, size = 18.dp) }
    }
}
