/*
 * Draws one lead as a row: a weighted left column with a single-line title and a dot-separated
 * detail line, and a right column, aligned to the end, holding the match percentage above a
 * neutral status badge. Text styles come from GcTheme.type, and colours come from the colors
 * parameter, which defaults to GcTheme.colors.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.drarolix.core.model.B2bLeadDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

@Composable
internal fun LeadCard(dto: B2bLeadDto, colors: GcColors = GcTheme.colors) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the left column all the width the right column doesn't need, so long
        // text is limited here while the score and badge keep their natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = dto.trigger.ifBlank { "Лід" },
                color = colors.fg,
                maxLines = 1,
                style = GcTheme.type.heading,
            )
            // Null parts are dropped before joining, so no stray separators appear; with category
            // and date set and adLabel null, the line reads "category · date".
            Text(
                text = listOfNotNull(dto.category, formatIsoDate(dto.createdAt), dto.adLabel)
                    .joinToString(" · "),
                color = colors.fgSubtle,
                style = GcTheme.type.caption,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = "${(100 * dto.matchScore).toInt()}%",
                color = colors.accent,
                style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            GcBadge(text = dto.status, tone = GcTone.Neutral)
        }
    }
}
