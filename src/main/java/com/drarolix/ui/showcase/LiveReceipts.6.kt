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
import com.drarolix.core.model.ReceiptDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// Draws one receipt as an elevated card with its icon, title, date, summary, amount and status badges.
@Composable
fun ReceiptCard(r: ReceiptDto, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = GcTheme.colors
    GcCardElevated(modifier = modifier.fillMaxWidth().pressable(onClick)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the left block the leftover width, so the amount column keeps its
            // natural size and long titles are cut to one line.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(GcSpace.md),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(c.surfaceInset), contentAlignment = Alignment.Center) {
                    GcIcon(GcIconKind.Receipt, tint = c.accent, size = 18.dp)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(receiptTitle(r.vendor, r.documentKind), maxLines = 1, style = GcTheme.type.heading, color = c.fg)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A null date shows a fixed fallback caption.
                        Text(r.date?.let { formatIsoDate(it) } ?: "Без дати", style = GcTheme.type.caption, color = c.fgSubtle)
                        // The kind suffix appears only when the vendor is non-blank and the kind
                        // is not "unknown". A null or blank vendor suppresses it.
                        if (!r.vendor.isNullOrBlank() && r.documentKind != "unknown") {
                            Text("· ${receiptKindLabel(r.documentKind)}", maxLines = 1, style = GcTheme.type.caption, color = c.fgSubtle)
                        }
                    }
                    // With no summary, the third line is left out.
                    r.summary?.let { Text(it, maxLines = 1, style = GcTheme.type.caption, color = c.fgFaint) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
                Text("${fmtMoney(r.total)} ${curSymbol(r.currency)}",
                    style = GcTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                    color = if (r.isExpense) c.fg else c.fgSubtle)
                // Only one badge shows, in priority order: a possible duplicate that still needs
                // review, then a non-expense receipt, then the verification status. A duplicate
                // link that no longer needs review falls through to the later checks.
                if (r.possibleDuplicateOf != null && r.verification.needsReview) {
                    GcBadge("Схоже на дубль", tone = GcTone.Warning)
                } else if (!r.isExpense) {
                    GcBadge("Не витрата", tone = GcTone.Neutral)
                } else {
                    ReceiptStatusBadge(r.verification)
                }
            }
        }
    }
}
