/*
 * Draws one DTC entry as a full-width row, with the code and an optional description on the left
 * and a severity badge on the right. The severity string is mapped to both the badge tone and its
 * label.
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

import com.drarolix.core.model.DtcDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

private class DtcRowContent(
    private val dto: DtcDto,
    private val colors: GcColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take the leftover width, so the badge keeps its
            // natural size at the far end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = dto.code, style = GcTheme.type.mono, color = colors.fg)
                // The description line appears only when description is non-null, and is capped at
                // two lines.
                dto.description?.let { Text(text = it, style = GcTheme.type.caption, color = colors.fgMuted, maxLines = 2) }
            }
            // Matching is case-insensitive, so "CRITICAL" gives Danger; a null or unrecognised
            // severity falls to Neutral.
            val tone = when (dto.severity?.lowercase()) {
                "high", "critical" -> GcTone.Danger
                "medium" -> GcTone.Warning
                else -> GcTone.Neutral
            }
            // Uses the same case groups as tone, so the badge text and colour stay paired; change
            // both when-lists together.
            val label = when (dto.severity?.lowercase()) {
                "high", "critical" -> "Критично"
                "medium" -> "Увага"
                else -> "Інфо"
            }
            GcBadge(text = label, tone = tone)
        }
    }
}
