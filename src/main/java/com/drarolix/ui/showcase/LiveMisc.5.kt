package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.drarolix.core.model.InboundDto
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Draws one inbound entry as a card with an icon, a subject, a date, a preview and a source.
@Composable
fun InboundCard(dto: InboundDto, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    // Unread-like statuses get the accent styling.
    val dangerish = dto.status.lowercase() in setOf("new", "unread", "pending")
    GcCardElevated(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            // The round badge uses the accent colors only for the statuses matched above, so the
            // icon and the subject color change together.
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(if (dangerish) c.accentSoft else c.surfaceInset),
                contentAlignment = Alignment.Center,
            ) { GcIcon(GcIconKind.Inbound, tint = if (dangerish) c.accent else c.fgSubtle, size = 17.dp) }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The subject is kept to one line and shares its row with the date, spread
                    // apart by SpaceBetween.
                    Text(dto.subject, color = if (dangerish) c.fg else c.fgMuted, maxLines = 1, style = GcTheme.type.heading)
                    Text(formatIsoDate(dto.createdAt), color = c.fgFaint, style = GcTheme.type.caption)
                }
                // A blank preview adds no Text at all, so no empty caption row and no extra 3.dp
                // gap from spacedBy.
                if (dto.preview.isNotBlank()) Text(dto.preview, color = c.fgMuted, maxLines = 2, style = GcTheme.type.caption)
                // Entries without a source draw nothing here.
                dto.source?.let { Text(it, color = c.fgSubtle, style = GcTheme.type.caption) }
            }
        }
    }
}

/* ===== shared helpers ===== */

@Composable
private fun InlineRefreshProgress() {
    // CenterEnd pins the indicator to the trailing edge, and the bottom padding keeps it off the
    // content below.
    Box(Modifier.fillMaxWidth().padding(bottom = GcSpace.xs), contentAlignment = Alignment.CenterEnd) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = GcTheme.colors.fgSubtle)
            Text("Refreshing…", color = GcTheme.colors.fgSubtle, style = GcTheme.type.caption)
        }
    }
}

@Composable
private fun EmptyMini(message: String) {
    Text(
        message, color = GcTheme.colors.fgSubtle, style = GcTheme.type.caption,
        modifier = Modifier.fillMaxWidth().padding(vertical = GcSpace.sm),
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Converts using binary units (1024³), so 2147483648 bytes gives 2.0; a null byte count stays null
 * instead of becoming zero.
 */
private fun bytesToGb(bytes: Long?): Double? = bytes?.let { it.toDouble() / (1024.0 * 1024.0 * 1024.0) }
