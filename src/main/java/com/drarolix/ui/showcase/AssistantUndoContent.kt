/*
 * Emits a fixed assistant confirmation into the caller's column: one body-style paragraph in c.fg
 * with an undo chip below it. Because Content extends ColumnScope, it must be called inside a
 * Column.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

/** Assistant confirmation of a write, followed by an undo chip. */
internal class AssistantUndoContent(private val c: GcColors) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = "Готово — створив нагадування «Заміна оливи» на завтра о 09:00.",
            style = GcTheme.type.body,
            color = c.fg,
        )
        UndoChip("Скасувати дію")
    }
}
