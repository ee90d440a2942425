/*
 * Renders a trip summary from a TorqueSummaryDto: a heading with row count and trip minutes, then
 * one line per PID pairing its name with min, avg and max through fmt1, coloured from the passed
 * GcColors.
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
import com.drarolix.core.model.TorqueSummaryDto
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

private class ObdHubSummaryLambda(
    private val dto: TorqueSummaryDto,
    private val colors: GcColors,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // If durationMinutes is fractional, toInt truncates it, so 12.9 minutes shows as 12.
            Text(
                text = "${dto.rows} рядків · ${dto.durationMinutes.toInt()} хв поїздки",
                color = colors.fg,
                style = GcTheme.type.heading,
            )
            // Only the first six PIDs appear, so nine PIDs lose the last three, and an empty list
            // leaves just the heading.
            dto.pids.take(6).forEach { p ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Spacing the row's children to its full width puts the name at the left edge
                    // and the statistics at the right.
                    Text(
                        text = p.name,
                        color = colors.fgMuted,
                        style = GcTheme.type.caption,
                    )
                    Text(
                        text = "min ${fmt1(p.min)} · avg ${fmt1(p.avg)} · max ${fmt1(p.max)}",
                        color = colors.fg,
                        style = GcTheme.type.mono,
                    )
                }
            }
        }
    }
}
