/*
 * Renders the cockpit as one scrolling column from a CockpitData that is already built. It loads
 * nothing, and its only local state is whether the full-screen organism dialog is open. Optional
 * fields decide row by row, or section by section, what appears; some rows stay and show a dash or
 * a placeholder word instead. The health card turns the due, soon and ok counts into a ratio and a
 * tone for the ring, and HealthCount lays out the matching count rows beside it.
 */
package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcBadge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcKeyValueRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcSection
import com.drarolix.ui.components.GcSparkline
import com.drarolix.ui.components.GcStatTile
import com.drarolix.ui.components.GcStatusDot
import com.drarolix.ui.components.GcTone
import com.drarolix.ui.components.HealthRing
import com.drarolix.ui.organism.FullscreenOrganismDialog
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * The cockpit drawn from one [CockpitData] snapshot: identity, the health of the maintenance
 * rules, insights, the rules, "what's next", diagnostics (with the car's organism graph),
 * spending and the nearest deadlines. Sections whose data is absent are left out.
 */
@Composable
fun CockpitScreen(data: CockpitData, modifier: Modifier = Modifier) {
    val c = GcTheme.colors
    var showOrganism by remember { mutableStateOf(false) }
    // Only the organism button in the Diagnostics section sets this flag, and the dialog's onClose
    // clears it.
    if (showOrganism) FullscreenOrganismDialog(onClose = { showOrganism = false })

    GcScreen(modifier) {
        // The bottom padding stacks on the xl padding, so the column ends xl plus 120.dp below its
        // last section.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GcSpace.xl)
                .padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            // Kicker + title, as the loading skeleton lays them out.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("КОКПІТ", color = c.accent, style = GcTheme.type.caption)
                Text(data.vehicleLabel, color = c.fg, style = GcTheme.type.display)
                // Joins only the parts that are present: both give "A · B", one gives just that
                // part, and none gives an empty line.
                Text(
                    listOfNotNull(data.yearFuel, data.generation).joinToString(" · "),
                    color = c.fgSubtle, style = GcTheme.type.body,
                )
            }

            // Vehicle card: odometer and plate tiles, then the identity details that exist.
            GcCardElevated(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.md)) {
                        // The two tiles split the row evenly through weight(1f).
                        GcStatTile("Пробіг", data.odometerText, Modifier.weight(1f), accentValue = true)
                        // A missing plate shows a dash, but the tile stays and the row keeps its
                        // two halves.
                        GcStatTile("Номер", data.plate ?: "—", Modifier.weight(1f))
                    }
                    data.vin?.let { vin -> GcKeyValueRow("VIN") { Text(vin, color = c.fgMuted, style = GcTheme.type.mono) } }
                    data.colorLabel?.let { col -> GcKeyValueRow("Колір") { Text(col, color = c.fgMuted, style = GcTheme.type.body) } }
                    if (data.isElectric) GcBadge("Електро", GcTone.Success)
                }
            }

            // Health: the share of rules in order, with the due / soon / ok counts beside it.
            val known = data.due + data.soon + data.ok
            // known leaves out unknown, so rules without data neither raise nor lower the ring.
            // For example, due 1, soon 2, ok 5 and unknown 3 give 5/8 = 0.625, read as "5/8", with
            // the Danger tone because any due rule outranks soon.
            GcCardElevated(Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(GcSpace.lg), verticalAlignment = Alignment.CenterVertically) {
                    // The zero guard avoids 0/0, which as a Float is NaN; with no known rules the
                    // ring is empty and reads "0/0".
                    HealthRing(
                        value = if (known == 0) 0f else data.ok.toFloat() / known,
                        tone = when { data.due > 0 -> GcTone.Danger; data.soon > 0 -> GcTone.Warning; else -> GcTone.Success },
                        size = 112.dp,
                        label = "${data.ok}/$known",
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                        HealthCount(GcTone.Danger, "Прострочено", data.due)
                        HealthCount(GcTone.Warning, "Скоро", data.soon)
                        HealthCount(GcTone.Success, "У нормі", data.ok)
                        // The other three rows always show, even at zero; this one shows only when
                        // positive.
                        if (data.unknown > 0) HealthCount(GcTone.Neutral, "Без даних", data.unknown)
                    }
                }
            }

            if (data.insights.isNotEmpty()) GcSection("Підказки") {
                data.insights.forEach { ins ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                        GcIcon(ins.icon, tint = c.fgMuted, size = 16.dp)
                        Text(ins.text, color = c.fg, style = GcTheme.type.body, modifier = Modifier.weight(1f))
                        GcStatusDot(ins.tone)
                    }
                }
            }

            // Each rule row has its tone twice: as the leading dot and as the badge holding its
            // due text.
            if (data.rules.isNotEmpty()) GcSection("Регламент") {
                data.rules.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                        GcStatusDot(r.tone)
                        Column(Modifier.weight(1f)) {
                            Text(r.name, color = c.fg, style = GcTheme.type.body)
                            Text(r.last, color = c.fgSubtle, style = GcTheme.type.caption)
                        }
                        GcBadge(r.due, r.tone)
                    }
                }
            }

            // What's next: the odometer trend (its last activityMonths points are a projection).
            if (data.monthlyKm.size >= 2 || data.avgConsumptionText != null) GcSection("Що далі") {
                // The section can open on the consumption text alone, so this sparkline may
                // receive fewer than two points.
                GcSparkline(data.monthlyKm, projected = data.activityMonths)
                // Each row below shows only when its text exists. lastServiceText and nextDueText
                // do not open the section by themselves.
                data.avgConsumptionText?.let { GcKeyValueRow("У середньому") { Text(it, color = c.fg, style = GcTheme.type.body) } }
                data.lastServiceText?.let { GcKeyValueRow("Останнє ТО") { Text(it, color = c.fg, style = GcTheme.type.body) } }
                data.nextDueText?.let { GcKeyValueRow("Наступне ТО") { Text(it, color = c.fg, style = GcTheme.type.body) } }
            }

            // Always shown, so the organism button is reachable even when diag is null.
            GcSection("Діагностика") {
                // A null power percentage shows a dash; a value gets a percent sign, so 87 becomes
                // "87%".
                data.diag?.let { d ->
                    GcKeyValueRow("Потужність") { Text(d.powerPct?.let { "$it%" } ?: "—", color = c.fg, style = GcTheme.type.body) }
                    // A null dtc reads "Немає" in the success colour; any dtc text is shown in the
                    // danger colour.
                    GcKeyValueRow("Помилки") { Text(d.dtc ?: "Немає", color = if (d.dtc != null) c.danger else c.success, style = GcTheme.type.mono) }
                    d.lastScan?.let { Text(it, color = c.fgSubtle, style = GcTheme.type.caption) }
                }
                GcButton(
                    text = "Організм авто",
                    onClick = { showOrganism = true },
                    modifier = Modifier.fillMaxWidth(),
                    variant = GcButtonVariant.Secondary,
                    leading = { GcIcon(GcIconKind.Gauge, tint = c.accent, size = 15.dp) },
                )
            }

            // Also always shown: a missing total becomes a dash.
            GcSection("Витрати") {
                Text(data.spendTotalText ?: "—", color = c.fg, style = GcTheme.type.title)
                Text(data.spendSubtitle, color = c.fgSubtle, style = GcTheme.type.caption)
                data.spendBreakdown.forEach { s ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(s.name, color = c.fgMuted, style = GcTheme.type.body)
                            Text(s.amount, color = c.fg, style = GcTheme.type.body)
                        }
                        // The bar's share is clamped to the track.
                        Box(Modifier.fillMaxWidth().height(4.dp).clip(GcRadius.pill).background(c.surfaceInset)) {
                            // fillMaxWidth(fraction) sizes the bar to that share of the track: 0.4
                            // fills 40%, 1.3 is held at the full track, and a negative share draws
                            // no bar.
                            Box(Modifier.fillMaxWidth(s.frac.coerceIn(0f, 1f)).height(4.dp).clip(GcRadius.pill).background(c.accent))
                        }
                    }
                }
            }

            // Each deadline has its title and type stacked, with the due text as a toned badge at
            // the end.
            if (data.deadlines.isNotEmpty()) GcSection("Календар") {
                data.deadlines.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                        Column(Modifier.weight(1f)) {
                            Text(d.title, color = c.fg, style = GcTheme.type.body)
                            Text(d.type, color = c.fgSubtle, style = GcTheme.type.caption)
                        }
                        GcBadge(d.due, d.tone)
                    }
                }
            }
        }
    }
}

/** A tone dot, a label and its count. */
@Composable
private fun HealthCount(tone: GcTone, label: String, n: Int) {
    val c = GcTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        GcStatusDot(tone)
        // The label takes the spare width, pushing every count to the right edge so the counts
        // line up in a column.
        Text(label, color = c.fgMuted, style = GcTheme.type.body, modifier = Modifier.weight(1f))
        Text(n.toString(), color = c.fg, style = GcTheme.type.heading)
    }
}
