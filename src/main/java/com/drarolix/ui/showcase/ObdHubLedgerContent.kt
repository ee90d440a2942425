/*
 * Builds a Compose summary of an OBD ledger from one ObdLedgerDto, reading only that DTO and the
 * passed colour set. A heading row picks one of three integrity states, then an optional caption
 * lists the flags, a row shows up to two odometer figures, and a final caption counts the
 * sessions.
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

import com.drarolix.core.model.ObdLedgerDto
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

// OBD ledger summary: integrity status, flags, odometer readings and record count.
@Composable
private fun ObdHubLedgerContent(dto: ObdLedgerDto, colors: GcColors) {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Branch order sets priority: a suspicious ledger shows the mileage warning even when
            // verification also failed. Only an explicit false for verified selects the
            // broken-chain heading; every other value falls through to the clean state.
            when {
                dto.isSuspicious -> {
                    GcIcon(GcIconKind.ShieldAlert, tint = colors.danger, size = 16.dp)
                    Text("Виявлено підозрілий пробіг", color = colors.danger, style = GcTheme.type.heading)
                }
                dto.verified == false -> {
                    GcIcon(GcIconKind.ShieldAlert, tint = colors.danger, size = 16.dp)
                    Text("Ланцюг порушено", color = colors.danger, style = GcTheme.type.heading)
                }
                else -> {
                    GcIcon(GcIconKind.Shield, tint = colors.success, size = 16.dp)
                    Text("Історія чиста й підписана", color = colors.fg, style = GcTheme.type.heading)
                }
            }
        }
        // The flags caption is skipped entirely when the list is empty, so no blank line is left
        // in the spaced column.
        if (dto.flags.isNotEmpty()) {
            Text(
                dto.flags.joinToString(" · ") { ledgerFlagLabel(it) },
                color = colors.danger, style = GcTheme.type.caption,
            )
        }
        // SpaceBetween puts the odometer reading at the start and the ledger maximum at the end. A
        // null value omits its text, and a lone remaining value sits at the start.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            dto.latestOdometerKm?.let {
                Text("Одометр: ${fmtMoney(it)} км", color = colors.fgMuted, style = GcTheme.type.caption)
            }
            dto.ledgerMaxKm?.let {
                Text("Журнал: ${fmtMoney(it)} км", color = colors.fgMuted, style = GcTheme.type.caption)
            }
        }
        // The count line always renders, including for zero sessions, with plural choosing the
        // noun form from the same size.
        Text(
            "${dto.sessions.size} ${plural(dto.sessions.size, "запис", "записи", "записів")} у ланцюгу",
            color = colors.fgFaint, style = GcTheme.type.caption,
        )
    }
}
