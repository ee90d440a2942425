package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.ServiceLogDto
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

@Composable
private fun ServiceCard(dto: ServiceLogDto, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    GcCardElevated(modifier = modifier.fillMaxWidth()) {
        // SpaceBetween pins the cost to the right edge while the icon and text stay grouped on the
        // left.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset), contentAlignment = Alignment.Center) {
                    GcIcon(GcIconKind.Wrench, tint = c.accent, size = 18.dp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // A single line keeps a long title from growing the card's height.
                    Text(serviceLabel(dto.title), style = GcTheme.type.heading, color = c.fg, maxLines = 1)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(formatIsoDate(dto.date), style = GcTheme.type.caption, color = c.fgSubtle)
                        // Odometer appears only when known. It goes through the same fmtMoney
                        // formatter as the cost, so both numbers are formatted alike.
                        dto.odometerKm?.let { Text("· ${fmtMoney(it)} км", style = GcTheme.type.caption, color = c.fgSubtle) }
                    }
                }
            }
            // With no cost, nothing is drawn on the right and the details block sits alone at the
            // start.
            dto.cost?.let {
                Text("${fmtMoney(it)} ${curSymbol(dto.currency)}", style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = c.fg)
            }
        }
    }
}
