package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarolix.core.obd.AirDiag
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * Renders one snapshot: concerns, per-corner valve cards, receiver pressure, sensor channel pairs
 * and the active flags.
 */
@Composable
private fun DiagPanel(d: AirDiag.Snapshot) {
    val c = GcTheme.colors
    // Keyed on the snapshot, so the outlier is recomputed only when a different snapshot arrives.
    val outlier = remember(d) { d.currentOutlier() }
    // Floored at 1 so the bar fraction below never divides by zero. With no valves this gives 1,
    // and with all currents at 0 every bar is empty.
    val maxCur = remember(d) { (d.valves.maxOfOrNull { it.currentRaw } ?: 0).coerceAtLeast(1) }
    Column(
        verticalArrangement = Arrangement.spacedBy(GcSpace.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Diagnostic concerns, shown in a danger tone.
        if (d.concerns.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GcRadius.lg)
                    .background(c.dangerSoft)
                    .border(1.dp, c.danger, GcRadius.lg)
                    .padding(GcSpace.md),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                for (line in d.concerns) {
                    Text(line, color = c.fg, fontSize = 12.sp)
                }
            }
        }
        // Per-corner valve cards with the raw current as the main figure.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(GcSpace.sm),
            verticalAlignment = Alignment.Top,
        ) {
            for (v in d.valves) {
                // Identity check, so only the exact instance returned as the outlier is flagged,
                // not a valve with equal values. With a null outlier, only the two fault flags
                // count.
                val bad = v.fault || v.outputStageFault || v === outlier
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(GcRadius.lg)
                        .background(if (bad) c.dangerSoft else c.surfaceInset)
                        .border(1.dp, if (bad) c.danger else c.line, GcRadius.lg)
                        .padding(GcSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        v.corner.name,
                        color = c.fgMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        v.currentRaw.toString(),
                        color = c.fg,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Thin proportional bar vs the strongest valve.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(GcRadius.sm)
                            .background(c.line),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(v.currentRaw.toFloat() / maxCur)
                                .height(4.dp)
                                .clip(GcRadius.sm)
                                .background(if (bad) c.danger else c.accent),
                        )
                    }
                    Text(
                        "${v.dutyPercent}% · " + if (v.energised) "вкл" else "вимк",
                        color = c.fgSubtle,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        Text(
            "струм — сира шкала АЦП; порівнюй між клапанами",
            color = c.fgSubtle,
            fontSize = 10.sp,
        )
        // The receiver line appears only when a pressure reading exists. A missing supply reading
        // shows a dash.
        d.pressureRaw?.let { seen ->
            Text(
                "Ресивер: $seen · живлення датчика ${d.pressureVoltRaw ?: "—"} (сирі)",
                color = c.fgMuted,
                fontSize = 12.sp,
            )
        }
        // Per-corner sensor readings; a split over 20 between the two channels is highlighted.
        if (d.sensorVolts.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Destructuring follows component order: corner, then the two channel readings.
                for ((corner, a, b) in d.sensorVolts) {
                    // The threshold is strict. For example, 512 against 480 gives a split of 32
                    // and is highlighted, while a split of exactly 20 is not.
                    val split = kotlin.math.abs(a - b)
                    Text(
                        "${corner.label}: датчик $a / $b" +
                            if (split > 20) "  ← розбіжність каналів" else "",
                        color = if (split > 20) c.warning else c.fgSubtle,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        // Only the flags that are on.
        val on = d.flags.filter { it.on }
        // The whole flag line is hidden when no flag is on.
        if (on.isNotEmpty()) {
            Text(
                on.joinToString(" · ") { it.label },
                color = c.fgSubtle,
                fontSize = 11.sp,
            )
        }
    }
}
