/*
 * Provides layout pieces for lists: a captioned section, a single row with optional leading and
 * trailing slots, and a group that puts separators between rows. GcListGroup uses SubcomposeLayout
 * because it can only know how many separators it needs after composing content and counting the
 * rows it emits. The colours and text styles come from GcTheme, and the spacing comes from
 * GcSpace.
 */
package com.drarolix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Titled block: an uppercase caption over its content. */
@Composable
fun GcSection(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = GcTheme.colors
    // Leaves GcSpace.sm between the caption and the content.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // uppercase() is locale-invariant, like the labels of GcStatTile.
        Text(text = title.uppercase(), color = c.fgFaint, style = GcTheme.type.caption)
        content()
    }
}

/**
 * List row: optional leading content, a title with an optional subtitle, and optional trailing
 * content at the end.
 */
@Composable
fun GcListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = GcTheme.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = GcSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
    ) {
        // An absent slot composes nothing, so the row's spacing only falls between the parts that
        // exist.
        leading?.invoke()
        // The texts take the width the leading and trailing content leave.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Title and subtitle are each limited to one line with an ellipsis, so a long text
            // never makes the row taller.
            Text(title, color = c.fg, style = GcTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, color = c.fgSubtle, style = GcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing?.invoke()
    }
}

/**
 * Stacks the rows that [content] emits top to bottom and puts one [separators] between each two
 * neighbours, none before the first or after the last. The group is as wide as its widest child.
 */
@Composable
fun GcListGroup(
    separators: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Measures and places the rows and separators by hand; nothing is laid out by a Column.
    SubcomposeLayout(modifier) { constraints ->
        // Children may be as short as they like; the group's height is their sum.
        val loose = constraints.copy(minHeight = 0)
        // Each root node that content emits counts as one row, so content that emits a single
        // Column counts as one row.
        val rows = subcompose("rows", content).map { it.measure(loose) }
        // One separator slot per gap, each composed under its own key.
        val gaps = (0 until rows.size - 1).map { i ->
            subcompose("separator$i", separators).map { it.measure(loose) }
        }
        // Width is that of the widest row or separator, but never less than minWidth. With no
        // children the width is minWidth.
        val width = (rows + gaps.flatten()).maxOfOrNull { it.width }?.coerceAtLeast(constraints.minWidth)
            ?: constraints.minWidth
        // A separator slot may emit several nodes, and all of them are stacked and counted.
        val height = rows.sumOf { it.height } + gaps.sumOf { gap -> gap.sumOf { it.height } }
        layout(width, height) {
            var y = 0
            // Rows go at x = 0, top to bottom, and the separators of gap i follow row i. With n
            // rows there are n - 1 gaps, so nothing follows the last row. With no rows, 0 until -1
            // is empty and nothing is placed.
            rows.forEachIndexed { i, row ->
                row.place(0, y)
                y += row.height
                gaps.getOrNull(i)?.forEach { sep ->
                    sep.place(0, y)
                    y += sep.height
                }
            }
        }
    }
}
