package com.drarolix.ui.showcase

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcRadius
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * An empty compare list still draws the card, just with no rows.
 */
@Composable
internal fun CompareCard(
    compare: List<Triple<String, Double, Long?>>,
    cmpMax: Double,
    mainCode: String,
    c: GcColors,
) {
    GcCardElevated(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(GcSpace.md)) {
            compare.forEachIndexed { i, (label, amount, odo) ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Every row is passed the same cmpMax and the symbol for mainCode, whatever
                    // its own amount.
                    MonthBar(label, amount, cmpMax, curSymbol(mainCode), i)
                    // Cost per kilometre, shown only when mileage and amount are known
                    if (odo != null && odo > 0 && amount > 0) {
                        // The guard above keeps a zero odo out of the division; amount 4500 over
                        // odo 1500 gives 3.0 per km.
                        Text(
                            "≈ ${fmt2(amount / odo)} ${curSymbol(mainCode)}/км",
                            color = c.fgFaint, style = GcTheme.type.caption,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One month of the comparison: its [label] and [amount] in [symbol] over a bar whose length is the
 * amount's share of [max]. The bar grows in on first show, each row [index] a little later.
 */
@Composable
private fun MonthBar(label: String, amount: Double, max: Double, symbol: String, index: Int) {
    val c = GcTheme.colors
    // A zero or negative max would divide by zero, so every bar is then empty.
    val share = if (max > 0) (amount / max).toFloat().coerceIn(0f, 1f) else 0f
    val grow = staggerAlpha(index)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = c.fgMuted, style = GcTheme.type.body)
            Text("${fmtMoney(amount)} $symbol", color = c.fg, style = GcTheme.type.mono)
        }
        Box(Modifier.fillMaxWidth().height(8.dp).clip(GcRadius.pill).background(c.surfaceInset)) {
            Box(Modifier.fillMaxWidth(share * grow).fillMaxHeight().clip(GcRadius.pill).background(c.accent))
        }
    }
}

/** Formats with two decimal places and a point, whatever the device's locale: 3.0 gives "3.00". */
internal fun fmt2(v: Double): String = String.format(java.util.Locale.ROOT, "%.2f", v)
