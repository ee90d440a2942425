package com.drarolix.ui.showcase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drarolix.ui.components.GcCardElevated
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

/**
 * An empty compare list still draws the card, just with no rows.
 */
@Composable
private fun CompareCard(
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
                    MonthBar(label, amount, cmpMax, symbol(mainCode), i)
                    // Cost per kilometre, shown only when mileage and amount are known
                    if (odo != null && odo > 0 && amount > 0) {
                        // The guard above keeps a zero odo out of the division; amount 4500 over
                        // odo 1500 gives 3.0 per km.
                        Text(
                            "≈ ${fmt2(amount / odo)} ${symbol(mainCode)}/км",
                            color = c.fgFaint, style = GcTheme.type.caption,
                        )
                    }
                }
            }
        }
    }
}
