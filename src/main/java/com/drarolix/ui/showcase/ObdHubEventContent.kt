/*
 * Renders the summary of one scan event as a composable. It lays out a header row with a caption
 * label and the formatted `occurredAt` date. It then shows either a success line with a check icon
 * when the event has no DTC codes, or a danger-colored count of them, plus an optional estimated
 * power line. Implementing `@Composable () -> Unit` lets an instance fill a composable slot.
 * Colors come from the constructor, and typography comes from `GcTheme`.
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
import com.drarolix.core.model.ObdEventFullDto
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/** Podsumowanie ostatniego skanu: data, liczba kodów DTC i szacowana moc. */
private class ObdHubEventContent(private val dto: ObdEventFullDto, private val colors: GcColors) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
      // `SpaceBetween` pushes the label to the start edge and the date to the end edge.
      Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text("ОСТАННІЙ СКАН",
          style = GcTheme.type.caption,
          color = colors.fgSubtle)
        Text(formatIsoDate(dto.occurredAt),
          style = GcTheme.type.caption,
          color = colors.fgFaint)
      }
      // An empty code list takes the success branch, so a count of zero is never shown.
      if (dto.dtcCodes.isEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          GcIcon(GcIconKind.CheckCircle, Modifier, colors.success, 16.dp)
          Text("Помилок не знайдено",
            style = GcTheme.type.heading,
            color = colors.fg)
        }
      } else {
        // `plural` receives the count and three word forms, and its result sits between the number
        // and the trailing word.
        Text("${dto.dtcCodes.size} ${plural(dto.dtcCodes.size, "код", "коди", "кодів")} несправностей",
          style = GcTheme.type.heading,
          color = colors.danger)
      }
      // When power is null the line is omitted. `toInt` truncates, so 149.9 shows as 149.
      dto.estimatedPowerHp?.let { hp ->
        Text("Оцінена потужність: ${hp.toInt()} к.с.",
          style = GcTheme.type.caption,
          color = colors.fgMuted)
      }
    }
  }
}
