/*
 * Emits fixed assistant-reply content into the caller's column: two tool-call pills side by side,
 * two body-style answer paragraphs, then a citation chip. Content is a ColumnScope extension, so
 * it runs only inside a Column, which stacks these children in order.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Assistant-bubble content: a row of tool-call pills, the answer text,
 * then a citation chip.
 */
internal class AssistantReplyContent(private val c: GcColors) {
    @Composable
    fun ColumnScope.Content() {
        // Top alignment lines up pills of differing height by their upper edges, and spacedBy puts
        // the xs gap only between pills.
        Row(
            horizontalArrangement = Arrangement.spacedBy(GcSpace.xs),
            verticalAlignment = Alignment.Top,
        ) {
            ToolPill("Журнал ТО")
            ToolPill("Витрати на пальне")
        }
        // Both paragraphs use the body style and c.fg, so the constructor's colors set the text
        // color.
        Text(
            text = "Моторну оливу треба було замінити приблизно 5 500 км тому — зараз це прострочено. Раджу записатись найближчим часом.",
            style = GcTheme.type.body,
            color = c.fg,
        )
        Text(
            text = "На пальне цього місяця ти витратив 3 200 ₴ — це 4 заправки, приблизно на 8% більше, ніж торік.",
            style = GcTheme.type.body,
            color = c.fg,
        )
        CitationChip("Джерело: журнал обслуговування")
    }
}
