/*
 * Renders one row for an ObdRulDto as a composable lambda, so an instance can be passed wherever a
 * `@Composable () -> Unit` slot is expected. The left column shows the component label over either
 * a kilometre estimate or a reason. The right side shows a badge whose text and tone come from the
 * severity string.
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

import com.drarolix.core.model.ObdRulDto
import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcTheme

import java.util.Locale

internal class RulRowContent(
    private val dto: ObdRulDto,
    private val colors: GcColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all width left over after the badge, so long text wraps
        // here instead of pushing the badge off the row.
        Column(Modifier.weight(1f), Arrangement.spacedBy(3.dp), Alignment.Start) {
            Text(
                text = rulComponentLabel(dto.component),
                color = colors.fg,
                style = GcTheme.type.heading,
            )
            // The `!!` on the next line depends on this null check, because rulKm is read a second
            // time there.
            if (dto.rulKm != null) {
                val rul = dto.rulKm!!.fmtMoney()
                // Confidence is read as a fraction. For example, 0.874 becomes 87.4, and toInt
                // truncates it to 87, giving " · довіра 87%". A null confidence adds no suffix.
                val conf = dto.confidence?.let { " · довіра ${(it * 100).toInt()}%" }.orEmpty()
                Text(
                    text = "~$rul км до відмови$conf",
                    color = colors.fgSubtle,
                    style = GcTheme.type.caption,
                )
            } else {
                // When rulKm is null, the dto's reason is shown instead, and a fixed fallback text
                // is used if reason is also null.
                Text(
                    text = dto.reason ?: "Недостатньо даних",
                    color = colors.fgFaint,
                    style = GcTheme.type.caption,
                )
            }
        }
        // Severity is matched in lowercase with Locale.ROOT, so "CRITICAL" and "critical" give the
        // same result. A null or unrecognised value falls to the else branches, which give the OK
        // text and the Success tone.
        val sev = dto.severity?.lowercase(Locale.ROOT)
        GcBadge(
            text = when (sev) { "critical" -> "Критично"; "warning" -> "Скоро"; "watch" -> "Стежимо"; else -> "ОК" },
            tone = when (sev) { "critical" -> GcTone.Danger; "warning" -> GcTone.Warning; "watch" -> GcTone.Accent; else -> GcTone.Success },
        )
    }
}
