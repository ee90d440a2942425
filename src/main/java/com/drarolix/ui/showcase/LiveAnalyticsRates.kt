/*
 * Lists up to four currency rates in a vertical column. Each row shows the currency name in muted
 * color on the left and its rate, formatted by fmt2, on the right.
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

import com.drarolix.core.model.CurrencyRatesDto
import com.drarolix.ui.theme.GcColors
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme

@Composable
internal fun LiveAnalyticsRates(
    currencyRates: CurrencyRatesDto,
    c: GcColors,
) {
    Column(verticalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        // Takes the first four entries in the rates map's own iteration order, with no sorting. A
        // map with fewer entries shows all of them, and an empty map gives an empty column.
        currencyRates.rates.entries.take(4).forEach { (currency, rate) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(text = currency, style = GcTheme.type.body, color = c.fgMuted)
                // The mono style keeps the digits of each rate aligned from row to row.
                Text(text = fmt2(rate), style = GcTheme.type.mono, color = c.fg)
            }
        }
    }
}
