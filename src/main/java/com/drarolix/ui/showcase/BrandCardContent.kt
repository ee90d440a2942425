/*
 * Renders the header of a catalog model card as an object that is built with the model data and a
 * color set, then called like a function inside a composition. The left column shows the name and
 * an optional subtitle. The right side shows a plus icon and a fixed caption, both in the accent
 * color.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.CatalogModelDto
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

internal class BrandCardContent(private val dto: CatalogModelDto, private val colors: GcColors) {
    @Composable
    operator fun invoke() {
        // SpaceBetween across the full width pushes the text column to the start and the icon
        // group to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(dto.name, color = colors.fg, style = GcTheme.type.heading)
                // A null subtitle emits nothing, so the column then holds only the name.
                dto.subtitle?.let { Text(it, color = colors.fgSubtle, style = GcTheme.type.caption) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                GcIcon(kind = GcIconKind.Plus, tint = colors.accent, size = 13.dp)
                Text("В гараж", color = colors.accent, style = GcTheme.type.caption)
            }
        }
    }
}
