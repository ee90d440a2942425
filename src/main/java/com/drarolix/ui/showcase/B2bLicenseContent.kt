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

import com.drarolix.core.model.B2bLicenseDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Wraps the card body as a composable function object, holding the licence and the colours passed
 * in at construction; LicenseCard reads the theme colours, builds this object and invokes it at
 * once.
 */
private class B2bLicenseContent(
    private val dto: B2bLicenseDto,
    private val colors: GcColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceBetween keeps the seat and renewal details at the start edge and the status group
        // at the end edge of the full-width row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Combines two counts on one line; for example, seats 10 and maxWorkspaces 3 give
                // "10 місць · до 3 просторів".
                Text(
                    text = "${dto.seats} місць · до ${dto.maxWorkspaces} просторів",
                    color = colors.fg,
                    style = GcTheme.type.heading,
                )
                // The renewal caption appears only when renewsAt is non-null.
                dto.renewsAt?.let {
                    Text(
                        text = "Продовження: ${formatIsoDate(it)}",
                        color = colors.fgSubtle,
                        style = GcTheme.type.caption,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                // The match against "active" is exact and case-sensitive; any other status,
                // including "Active", gets no dot, shows its raw text and uses the Neutral tone.
                if (dto.status == "active") LiveDot()
                GcBadge(
                    if (dto.status == "active") "Активна" else dto.status,
                    tone = if (dto.status == "active") GcTone.Success else GcTone.Neutral,
                )
            }
        }
    }
}

/** The licence card's content: seats, workspaces, renewal and status of [dto]. */
@Composable
internal fun LicenseCard(dto: B2bLicenseDto) = B2bLicenseContent(dto, GcTheme.colors)()
