/*
 * Renders a list of fuel log entries as a composable that is itself a `@Composable () -> Unit`
 * value, so callers can pass an instance wherever a content lambda is expected. Each entry in
 * `data.rows` becomes one row: an icon, place and caption, amounts, and optional action buttons.
 * The edit and delete callbacks receive the row's `id` string. All colours come from the injected
 * `colors`, while spacing and text styles come from the shared theme objects.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Fuel log rows separated by dividers, with edit and delete buttons shown only for rows with an id. */
internal class FuelRowsContent(
    private val data: FuelData,
    private val colors: GcColors,
    private val onEdit: ((String) -> Unit)?,
    private val onDelete: ((String) -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty `rows` list produces an empty column with no dividers.
        Column {
            // A divider goes before every row except the first, so three rows give two dividers.
            data.rows.forEachIndexed { i, r ->
                if (i > 0) Box(
                    Modifier.fillMaxWidth().height(1.dp).background(colors.line)
                )
                // Each row gets its own index-based modifier from `rise(staggerAlpha(i))`, so
                // otherwise identical rows can still differ by position.
                Row(
                    modifier = Modifier.fillMaxWidth().rise(staggerAlpha(i))
                        .padding(vertical = GcSpace.sm),
                    horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(38.dp).clip(CircleShape).background(colors.surfaceInset),
                        contentAlignment = Alignment.Center,
                    ) { GcIcon(GcIconKind.Fuel, tint = colors.accent, size = 17.dp) }
                    // `weight(1f)` gives this column all leftover width, which pushes the amounts
                    // and buttons to the row's end.
                    Column(
                        modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(r.place, color = colors.fg, style = GcTheme.type.body)
                        // `listOfNotNull` drops a missing date or odometer reading. With only a
                        // date, the caption shows just the date with no separator. With neither,
                        // the caption is empty.
                        Text(
                            listOfNotNull(r.date, r.odo).joinToString(" · "),
                            color = colors.fgFaint, style = GcTheme.type.caption,
                        )
                    }
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(r.total, color = colors.fg, style = GcTheme.type.mono)
                        // Unlike the caption on the left, this line always includes the separator,
                        // even when `qty` or `price` is empty.
                        Text(
                            r.qty + " · " + r.price, color = colors.fgSubtle,
                            textAlign = TextAlign.End, style = GcTheme.type.caption,
                        )
                    }
                    // A blank or whitespace-only id hides the button even when a callback is
                    // supplied.
                    if (onEdit != null && r.id.isNotBlank()) {
                        // Copies the non-null callback into a local, so the remembered lambda
                        // captures that value directly.
                        val onEdit = onEdit
                        // Keyed on both the callback and the row, so the same lambda instance is
                        // reused across recompositions until either changes.
                        val editId = remember(onEdit, r) { { onEdit(r.id) } }
                        Box(
                            modifier = Modifier.size(30.dp).clip(CircleShape).background(colors.surfaceInset)
                                .pressable(editId),
                            contentAlignment = Alignment.Center,
                        ) { GcIcon(GcIconKind.Pencil, tint = colors.fgMuted, size = 14.dp) }
                    }
                    // Follows the same id and callback rules as the edit button.
                    if (onDelete != null && r.id.isNotBlank()) {
                        val onDelete = onDelete
                        val deleteId = remember(onDelete, r) { { onDelete(r.id) } }
                        Box(
                            modifier = Modifier.size(30.dp).clip(CircleShape).background(colors.surfaceInset)
                                .pressable(deleteId),
                            contentAlignment = Alignment.Center,
                        ) { GcIcon(GcIconKind.Close, tint = colors.fgFaint, size = 15.dp) }
                    }
                }
            }
        }
    }

}
